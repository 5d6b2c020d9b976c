package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 트랙킹 프로세스 정보.
 */
@Mapper
public interface TrackingProcessInfoMapper {
	/**
	 * 트랙킹 프로세스 카프카 토픽 업데이트.
	 * @param trackingProcessInfo
	 * @return
	 */
	public int updateTrackingProcess(TrackingProcessInfo trackingProcessInfo) throws Exception;

	/**
	 * requestTrackingId와 trackingProcessId로 트랙킹 프로세스 정보 조회.
	 * @param queryMap
	 * @return
	 */
	public TrackingProcessInfo getTrackingProcessInfo(HashMap<String, Object> queryMap) throws Exception;

	/**
	 * requestTrackingId의 트랙킹 프로세스 목록, trackingStatus가 있으면 그 상태만.
	 * @param queryMap
	 * @return
	 */
	public List<TrackingProcessInfo> getTrackingProcessList(HashMap<String, Object> queryMap) throws Exception;
}
