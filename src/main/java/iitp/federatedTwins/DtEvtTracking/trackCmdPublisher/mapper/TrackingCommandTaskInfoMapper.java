package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 태스크프로세스으로부터 실행 프로세스 정보를 가져온다.
 */
@Mapper
public interface TrackingCommandTaskInfoMapper {
	/**
	 * 트랙킹 프로세스 정보 업데이트.
	 * @param queryMap
	 * @return
	 */
	public int updateTrackingProcessInfoMap(HashMap<String, Object> queryMap) throws Exception;
	
	/**
	 * 트랙킹 프로세스 정보 상태 변경 히스토리 정보 등록.
	 * @param queryMap
	 * @return
	 */
	public int insertTrackingProcChangeHisMultiList(HashMap<String, Object> queryMap)  throws Exception;
	
	/**
	 * 트랙킹 커맨드 생성 대상 디지털 오브젝트 정보.
	 * @param queryMap
	 * @return
	 */
	public List<TrackingProcessInfo> getTrackCmdProcInfoList(HashMap<String, Object> queryMap);
}
