package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingTopicInfo;

import org.apache.ibatis.annotations.Mapper;

/**
 * 트랙킹 토픽 정보.
 */
@Mapper
public interface TrackingTopicMapper {
	/**
	 * 트랙킹 토픽 정보 등록.
	 * @param topicInfo
	 * @return
	 */
	public int insertTopic(TrackingTopicInfo topicInfo) throws Exception;
}
