package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingStatusChangeRecord;

import java.util.HashMap;

import org.apache.ibatis.annotations.Mapper;

/**
 * 트랙킹 요청 상태 변경 기록.
 */
@Mapper
public interface TrackingStatusChangeRecordMapper {
	/**
	 * requestTrackingId와 changeStatus로 상태 변경 기록 조회.
	 * @param queryMap
	 * @return
	 */
	public TrackingStatusChangeRecord getTrackingStatusChangeHistoryInfo(HashMap<String, Object> queryMap) throws Exception;

	/**
	 * 상태 변경 기록 등록.
	 * @param record
	 * @return
	 */
	public int insertTrackingStatusChangeHistory(TrackingStatusChangeRecord record) throws Exception;
}
