/*
 * Records one status change of a tracking request together with its result message. The
 * change-record mapper inserts these records and looks one up by request id and change status
 * together.
 */
package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * 트랙킹 요청 상태 변경 기록.
 */
public class TrackingStatusChangeRecord {

	private Integer requestTrackingId;

	private String changeStatus;

	private String statusResultMsg;

	public Integer getRequestTrackingId() {
		return requestTrackingId;
	}

	public void setRequestTrackingId(Integer requestTrackingId) {
		this.requestTrackingId = requestTrackingId;
	}

	public String getChangeStatus() {
		return changeStatus;
	}

	public void setChangeStatus(String changeStatus) {
		this.changeStatus = changeStatus;
	}

	public String getStatusResultMsg() {
		return statusResultMsg;
	}

	public void setStatusResultMsg(String statusResultMsg) {
		this.statusResultMsg = statusResultMsg;
	}
}
