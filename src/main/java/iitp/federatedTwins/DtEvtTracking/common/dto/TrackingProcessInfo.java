/*
 * Carries one tracking process row: its own id, the request it belongs to, its type, the twin and
 * digital-object identifiers, its Kafka topic and its status. The process mapper fills it when it
 * looks up one process by request and process id or lists the processes of a request. The mapper
 * takes it back to update the process.
 */
package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * 트랙킹 프로세스 정보.
 */
public class TrackingProcessInfo {

	private Integer trackingProcessId;

	/**
	 * Links the process to its request, and several processes may share one request, as the test's
	 * DTP and DOP rows do.
	 */
	private Integer requestTrackingId;

	private String trackingProcessType;

	private String trackingProcessIdentifier;

	private String federatedTwinId;

	private Integer federatedDigitalObjectId;

	/**
	 * The test's rows set a topic only for DTP processes and leave it null for the others.
	 */
	private String trackingKafkaTopic;

	/**
	 * Null before a process has run; the test expects a process that ran to show TRS05, or TRS99
	 * when it failed.
	 */
	private String trackingStatus;

	public Integer getTrackingProcessId() {
		return trackingProcessId;
	}

	public void setTrackingProcessId(Integer trackingProcessId) {
		this.trackingProcessId = trackingProcessId;
	}

	public Integer getRequestTrackingId() {
		return requestTrackingId;
	}

	public void setRequestTrackingId(Integer requestTrackingId) {
		this.requestTrackingId = requestTrackingId;
	}

	public String getTrackingProcessType() {
		return trackingProcessType;
	}

	public void setTrackingProcessType(String trackingProcessType) {
		this.trackingProcessType = trackingProcessType;
	}

	public String getTrackingProcessIdentifier() {
		return trackingProcessIdentifier;
	}

	public void setTrackingProcessIdentifier(String trackingProcessIdentifier) {
		this.trackingProcessIdentifier = trackingProcessIdentifier;
	}

	public String getFederatedTwinId() {
		return federatedTwinId;
	}

	public void setFederatedTwinId(String federatedTwinId) {
		this.federatedTwinId = federatedTwinId;
	}

	public Integer getFederatedDigitalObjectId() {
		return federatedDigitalObjectId;
	}

	public void setFederatedDigitalObjectId(Integer federatedDigitalObjectId) {
		this.federatedDigitalObjectId = federatedDigitalObjectId;
	}

	public String getTrackingKafkaTopic() {
		return trackingKafkaTopic;
	}

	public void setTrackingKafkaTopic(String trackingKafkaTopic) {
		this.trackingKafkaTopic = trackingKafkaTopic;
	}

	public String getTrackingStatus() {
		return trackingStatus;
	}

	public void setTrackingStatus(String trackingStatus) {
		this.trackingStatus = trackingStatus;
	}
}
