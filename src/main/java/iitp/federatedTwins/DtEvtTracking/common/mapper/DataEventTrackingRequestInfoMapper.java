package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.DataEventTrackingRequestInfo;

import org.apache.ibatis.annotations.Mapper;

/**
 * 데이터 이벤트 트랙킹 요청 정보.
 */
@Mapper
public interface DataEventTrackingRequestInfoMapper {
	/**
	 * 트랙킹 요청 커맨드 상태 업데이트.
	 * @param requestInfo
	 * @return
	 */
	public int updateDataEventTrackingRequest(DataEventTrackingRequestInfo requestInfo) throws Exception;
}
