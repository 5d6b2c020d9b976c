/*
 * Describes a Kafka topic and consumer group registered for one process of a request, which the
 * topic mapper inserts as a row. The test counts these rows per request and expects one only for a
 * DTP process.
 */
package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * 트랙킹 토픽 정보.
 */
public class TrackingTopicInfo {

	private String topicName;

	private String groupName;

	private Integer requestTrackingId;

	private Integer trackingProcessId;

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Integer getRequestTrackingId() {
		return requestTrackingId;
	}

	public void setRequestTrackingId(Integer requestTrackingId) {
		this.requestTrackingId = requestTrackingId;
	}

	public Integer getTrackingProcessId() {
		return trackingProcessId;
	}

	public void setTrackingProcessId(Integer trackingProcessId) {
		this.trackingProcessId = trackingProcessId;
	}
}
