CREATE TABLE IF NOT EXISTS data_event_tracking_request (
	request_tracking_id INT AUTO_INCREMENT PRIMARY KEY,
	req_trck_cmd_status VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS tracking_process (
	tracking_process_id INT AUTO_INCREMENT PRIMARY KEY,
	request_tracking_id INT NOT NULL,
	tracking_process_type VARCHAR(10),
	tracking_process_identifier VARCHAR(100),
	federated_twin_id VARCHAR(100),
	federated_digital_object_id INT,
	tracking_kafka_topic VARCHAR(255),
	tracking_status VARCHAR(10),
	status_result_msg VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS tracking_process_status_history (
	history_id INT AUTO_INCREMENT PRIMARY KEY,
	tracking_process_id INT NOT NULL,
	tracking_status VARCHAR(10),
	status_result_msg VARCHAR(255),
	changed_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS tracking_topic (
	topic_id INT AUTO_INCREMENT PRIMARY KEY,
	topic_name VARCHAR(255) NOT NULL,
	group_name VARCHAR(100),
	request_tracking_id INT,
	tracking_process_id INT
);

CREATE TABLE IF NOT EXISTS tracking_status_change_record (
	record_id INT AUTO_INCREMENT PRIMARY KEY,
	request_tracking_id INT NOT NULL,
	change_status VARCHAR(10),
	status_result_msg VARCHAR(255),
	changed_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
