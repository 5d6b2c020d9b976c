/*
 * Holds a tracking request's id and its command status, the pair that the request mapper's update
 * takes when it changes the status of that one request.
 */
package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * 데이터 이벤트 트랙킹 요청 정보.
 */
public class DataEventTrackingRequestInfo {

	private Integer requestTrackingId;

	private String reqTrckCmdStatus;

	public Integer getRequestTrackingId() {
		return requestTrackingId;
	}

	public void setRequestTrackingId(Integer requestTrackingId) {
		this.requestTrackingId = requestTrackingId;
	}

	public String getReqTrckCmdStatus() {
		return reqTrckCmdStatus;
	}

	public void setReqTrckCmdStatus(String reqTrckCmdStatus) {
		this.reqTrckCmdStatus = reqTrckCmdStatus;
	}
}
