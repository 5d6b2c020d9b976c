package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.service;

import java.util.HashMap;

import org.json.simple.JSONObject;

/*****************************************************************************
*
*  @inner interface Name    : TrackingCmdPrdService
*  @inner interface Define  : 트래킹 서비스 커맨드 패브릭 프로듀서 서비스                  
*
*****************************************************************************/
public interface TrackingCmdPrdService {

	/**
	 * 트랙킹 프로세스 정보 생성 서비스.
	 * @param param
	 * @throws Exception
	 */
	public void executeTrackingCommndProc(HashMap<String, Object> param) throws Exception;
	
	public void executeTrackingProcessSingle(HashMap<String, Object> param) throws Exception;

	public int updateWithHisAndTrackingProcInfo(HashMap<String, Object> param) throws Exception;

	public void deleteProcess(JSONObject param) throws Exception;

	public void updateProcessAndInsertTopic(HashMap<String, Object> param) throws Exception;

	public void insertTopic(HashMap<String, Object> param) throws Exception;

}
