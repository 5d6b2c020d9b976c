/*
 * Runs tracking processes loaded from the database. Each process is first marked ready (TRS01)
 * with a history row, and then a command message is handed to KafkaProducer; a failed send marks
 * it TRS99 and gives its request the status CS99. updateWithHisAndTrackingProcInfo is the shared
 * status writer: for TRS20 or TRS99 it checks whether every process of the parent request now has
 * that status, and if so it updates the request row and its history through
 * updateWithHisAndTrackingReqInfo. Other methods store a process's Kafka topic, insert topic rows
 * in group tracking, and send deletion messages. Parameters travel as HashMaps whose keys must
 * match the ones the mappers read.
 */
package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.service.impl;

import iitp.federatedTwins.DtEvtTracking.common.dto.DataEventTrackingRequestInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingStatusChangeRecord;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingTopicInfo;
import iitp.federatedTwins.DtEvtTracking.common.mapper.DataEventTrackingRequestInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingProcessInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingStatusChangeRecordMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingTopicMapper;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component.KafkaProducer;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.mapper.TrackingCommandTaskInfoMapper;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.service.TrackingCmdPrdService;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TrackingCmdPubServiceImpl implements TrackingCmdPrdService{
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	ApplicationContext ctx;
	@Autowired
	private TrackingCommandTaskInfoMapper taskMapper;
	@Autowired
	private TrackingProcessInfoMapper trackingProcessInfoMapper;
	@Autowired
	private TrackingTopicMapper trackingTopicMapper;
	@Autowired
	public DataEventTrackingRequestInfoMapper dataEventTrackingRequestInfoMapper;
	@Autowired
	private TrackingStatusChangeRecordMapper trackingStatusChangeRecordMapper;


	/**
	 * Writes the payload as the process's Kafka topic and, when mode is C, also inserts a topic
	 * row. Both writes share one transaction, so a failed insert rolls back the update.
	 * requestTrackingId and trackingProcessId must be Integers in the map, or the casts throw.
	 */
	@Override
	@Transactional(readOnly= false, propagation=Propagation.REQUIRED, rollbackFor = Exception.class)
	public void updateProcessAndInsertTopic(HashMap<String, Object> map) throws Exception  {

		TrackingProcessInfo trackingProcessInfo = new TrackingProcessInfo();
		// String.valueOf turns a missing payload into the text null rather than a null value.
		trackingProcessInfo.setTrackingKafkaTopic(String.valueOf(map.get("payload")));
		trackingProcessInfo.setRequestTrackingId((Integer)map.get("requestTrackingId"));
		trackingProcessInfo.setTrackingProcessId((Integer)map.get("trackingProcessId"));

		trackingProcessInfoMapper.updateTrackingProcess(trackingProcessInfo);

		// 토픽 생성 시 
		if(map.get("mode") != null && map.get("mode").equals("C")) {
			TrackingTopicInfo topicInfo = new TrackingTopicInfo();
			topicInfo.setTopicName((String)map.get("topic"));
			topicInfo.setGroupName("tracking");
			topicInfo.setRequestTrackingId((Integer)map.get("requestTrackingId"));
			topicInfo.setTrackingProcessId((Integer)map.get("trackingProcessId"));

			trackingTopicMapper.insertTopic(topicInfo);
		}

	}

	/**
	 * The same topic insert as the mode C branch above, without touching the process row.
	 */
	@Override
	@Transactional(readOnly= false, propagation=Propagation.REQUIRED, rollbackFor = Exception.class)
	public void insertTopic(HashMap<String, Object> map) throws Exception {

		TrackingTopicInfo topicInfo = new TrackingTopicInfo();
		topicInfo.setTopicName((String)map.get("topic"));
		topicInfo.setGroupName("tracking");
		topicInfo.setRequestTrackingId((Integer)map.get("requestTrackingId"));
		topicInfo.setTrackingProcessId((Integer)map.get("trackingProcessId"));

		trackingTopicMapper.insertTopic(topicInfo);
	}

	/**
	 * Loads the processes selected by the caller's map and dispatches each one; a null or empty
	 * result throws, which the controller reports as a server error.
	 */
	@Override
	public void executeTrackingCommndProc(HashMap<String, Object> map) throws Exception {

		HashMap<String, Object> pMap = null;
		log.info("map : {} ", map.toString());
		List<TrackingProcessInfo> trckList = taskMapper.getTrackCmdProcInfoList(map);

		if(trckList != null && trckList.size() > 0) {
			JSONObject bodyJson = new JSONObject();
			// This one payload object is shared by every message built in the loop.
			bodyJson.put("testCode22", "ON");
			for(TrackingProcessInfo trckProc : trckList) {
				HashMap<String, Object> topicMap = new HashMap<>();
				topicMap.put("mode", "C");
				topicMap.put("trckTp", trckProc.getTrackingProcessType());
				log.info("getFederatedDigitalObjectId : {} ", trckProc.getFederatedDigitalObjectId());
				log.info("getTrackingKafkaTopic : {} ", trckProc.getTrackingKafkaTopic());
				// Falls back to the federated twin id when the process has no stored Kafka topic.
				topicMap.put("topic", trckProc.getTrackingKafkaTopic() != null ? trckProc.getTrackingKafkaTopic() : trckProc.getFederatedTwinId());
				topicMap.put("payload", bodyJson);
				topicMap.put("requestTrackingId", trckProc.getRequestTrackingId());
				topicMap.put("trackingProcessId", trckProc.getTrackingProcessId());
				try {
					pMap = new HashMap<>();
						
					pMap.put("trackingStatus", "TRS01");
					pMap.put("trackingProcessId", trckProc.getTrackingProcessId());
					pMap.put("statusResultMsg", "Tracking Process STATUS READY Update Success");

					// The ready status is written before sending, so a process whose send fails
					// passes through TRS01 before being set to TRS99.
					updateWithHisAndTrackingProcInfo(pMap);

					KafkaProducer kafkaProducer = ctx.getBean(KafkaProducer.class);

					// sendTopic is used only for DTP processes when the caller's flag is Y; every
					// other case goes through sendRabbitMqMsg.
					if("DTP".equals(trckProc.getTrackingProcessType()) && "Y".equals(map.get("flag"))) { 
						kafkaProducer.sendTopic(topicMap);
					} else { 
						kafkaProducer.sendRabbitMqMsg(topicMap); 
					}
				} catch (Exception e) {
					// A failed send stops only this process, and the loop continues after the
					// error status is recorded; if that error update itself throws, the exception
					// leaves the method and the remaining processes are skipped.
					e.printStackTrace();
					pMap = new HashMap<>();
					pMap.put("trackingStatus", "TRS99");
					// requestTrackingId and CS99 are included because TRS99 triggers the
					// request-level check, which reads both.
					pMap.put("reqTrckCmdStatus", "CS99");
					pMap.put("trackingProcessId", trckProc.getTrackingProcessId());
					pMap.put("requestTrackingId", trckProc.getRequestTrackingId());
					pMap.put("statusResultMsg", "Tracking Process STATUS ERROR Update Success");
					
					updateWithHisAndTrackingProcInfo(pMap);
				}
			}
		}else {
			throw new RuntimeException("****************  Execute Tracking Commnd Processing Runtime Error *******************");
		}
	}

	/**
	 * The same flow as executeTrackingCommndProc, for the single process matched by the map; the
	 * caller's map is also filled with that process's ids.
	 */
	@Override
	public void executeTrackingProcessSingle(HashMap<String, Object> map) throws Exception {

		HashMap<String, Object> pMap = null;
		TrackingProcessInfo trckProc = trackingProcessInfoMapper.getTrackingProcessInfo(map);
		// Throws when no process is found or its id is not positive.
		if(trckProc != null && trckProc.getTrackingProcessId() > 0) {
			map.put("trackingProcessId", trckProc.getTrackingProcessId());
			map.put("federatedTwinId", trckProc.getFederatedTwinId());
			map.put("trackingProcessIdentifier", trckProc.getTrackingProcessIdentifier());

			JSONObject bodyJson = new JSONObject();
			bodyJson.put("testCode", "ON");
			
			HashMap<String, Object> topicMap = new HashMap<>();
			topicMap.put("mode", "C");
			topicMap.put("trckTp", trckProc.getTrackingProcessType());
			topicMap.put("topic", trckProc.getTrackingKafkaTopic() != null ? trckProc.getTrackingKafkaTopic() : trckProc.getFederatedTwinId());
			topicMap.put("payload", bodyJson);
			topicMap.put("requestTrackingId", trckProc.getRequestTrackingId());
			topicMap.put("trackingProcessId", trckProc.getTrackingProcessId());

			try {
				pMap = new HashMap<>();					
				pMap.put("trackingStatus", "TRS01");
				pMap.put("trackingProcessId", trckProc.getTrackingProcessId());
				pMap.put("statusResultMsg", "Tracking Process STATUS READY Update Success");
				updateWithHisAndTrackingProcInfo(pMap);

				// 프로세스 타입이 디지털 트윈일 경우에만 토픽 생성 및 메세지 전달
				KafkaProducer kafkaProducer = ctx.getBean(KafkaProducer.class);
				if("DTP".equals(trckProc.getTrackingProcessType()) && "Y".equals(map.get("flag"))) { 
					kafkaProducer.sendTopic(topicMap);
				} else {
					kafkaProducer.sendRabbitMqMsg(topicMap);
				}

			} catch (Exception e) {
				e.printStackTrace();
				pMap = new HashMap<>();
				pMap.put("trackingStatus", "TRS99");
				pMap.put("reqTrckCmdStatus", "CS99");
				pMap.put("trackingProcessId", trckProc.getTrackingProcessId());
				pMap.put("requestTrackingId", trckProc.getRequestTrackingId());
				pMap.put("statusResultMsg", "Tracking Process STATUS ERROR Update Success");
				
				updateWithHisAndTrackingProcInfo(pMap);
			}
		}else {
			throw new RuntimeException("****************  Tracking Single Processing Insert Runtime Error *******************");
		}
	}


	/**
	 * 트랙킹 프로세스 삭제 서비스.
	 * @param json
	 * @throws Exception
	 */
	@Override
	public void deleteProcess(JSONObject json) throws Exception {
		HashMap<String, Object> map = new HashMap<>();
		try {
			// A missing id becomes the text null, which parseInt rejects; that failure and every
			// other one here is only logged, so the caller never sees an exception.
			map.put("requestTrackingId",Integer.parseInt(String.valueOf(json.get("requestTrackingId"))));
			map.put("trackingProcessId",Integer.parseInt(String.valueOf(json.get("trackingProcessId"))));

			TrackingProcessInfo trck = trackingProcessInfoMapper.getTrackingProcessInfo(map);

			// Nothing is sent when the process is not found.
			if(trck != null && trck.getTrackingProcessId() > 0) {
				if("TRS66".equals(trck.getTrackingStatus())) map.put("mode", "F");
				else map.put("mode", "R");

				map.put("topic", (String)json.get("topic"));
				map.put("payload", "Delete Message");
				map.put("flag", "N");

				KafkaProducer kafkaProducer = ctx.getBean(KafkaProducer.class);

				if("DTP".equals(trck.getTrackingProcessType()) && map.get("flag").equals("Y")) {
					kafkaProducer.sendTopic(map);
				}else {
					kafkaProducer.sendRabbitMqMsg(map);
				}

			}
		} catch (Exception e) {
			log.error("Error Message : {} ", e);
		}
	}
	
	/**
	 * 트랙킹 프로세스 정보 업데이트.
	 * @param map
	 * @return
	 */
	@Override
	@Transactional(readOnly= false, propagation=Propagation.REQUIRED, rollbackFor = Exception.class)
	public int updateWithHisAndTrackingProcInfo(HashMap<String, Object> map) throws Exception {

		// Returns the number of process rows updated, and history and the request-level check run
		// only when at least one row changed. The map must contain trackingStatus, because it is
		// compared below without a null check.
		int proCnt = taskMapper.updateTrackingProcessInfoMap(map);
		if(proCnt > 0) {
			taskMapper.insertTrackingProcChangeHisMultiList(map);

			// Only the statuses TRS20 and TRS99 can move the parent request's status.
			if(map.get("trackingStatus").equals("TRS20") || map.get("trackingStatus").equals("TRS99")){

				// 상위 트랙킹 요청 상테값 업데이트 체크용.
				HashMap<String, Object> paramId = new HashMap<>();
				HashMap<String, Object> paramStatus = new HashMap<>();

				// Both queries read the same request, and the second also filters by the new
				// status, so equal sizes mean every process of the request has it. For example,
				// three processes all at TRS99 give sizes 3 and 3 and the request is updated,
				// while two of three give 3 and 2 and nothing more happens.
				paramId.put("requestTrackingId", map.get("requestTrackingId"));
				paramStatus.put("requestTrackingId", map.get("requestTrackingId"));
				paramStatus.put("trackingStatus", map.get("trackingStatus"));

				// ID로 모든 프로세스 정보 가저오기
				List<TrackingProcessInfo> prcList =trackingProcessInfoMapper.getTrackingProcessList(paramId);
				// 해당 STATUS 로 모든 프로세스 정보 가저오기
				List<TrackingProcessInfo> statusList = trackingProcessInfoMapper.getTrackingProcessList(paramStatus);

				// 개수 비교
				if(prcList.size() == statusList.size()) {
					// The map must then also carry reqTrckCmdStatus and statusResultMsg, which the
					// request update reads with toString.
					updateWithHisAndTrackingReqInfo(map);
				}
			}
		}
		return proCnt;
	}

	// 요청 테이블 업데이트
	@Transactional(readOnly= false, propagation=Propagation.REQUIRED, rollbackFor = Exception.class)
	public int updateWithHisAndTrackingReqInfo(HashMap<String, Object> map) throws Exception {
		DataEventTrackingRequestInfo dataEventTrackingRequestInfo = new DataEventTrackingRequestInfo();

		dataEventTrackingRequestInfo.setRequestTrackingId(Integer.parseInt(String.valueOf(map.get("requestTrackingId"))));
		dataEventTrackingRequestInfo.setReqTrckCmdStatus(map.get("reqTrckCmdStatus").toString());
		
		int recCnt = dataEventTrackingRequestInfoMapper.updateDataEventTrackingRequest(dataEventTrackingRequestInfo);
		// changeStatus lets the history lookup find any existing record for this request and
		// status.
		map.put("changeStatus", String.valueOf(map.get("reqTrckCmdStatus")));
		TrackingStatusChangeRecord trackStsChangeRecInfo = trackingStatusChangeRecordMapper.getTrackingStatusChangeHistoryInfo(map);

		// A history row is inserted only when the request row changed and no record with this
		// status exists yet, so repeating the same status adds no duplicate history.
		if(recCnt > 0 && trackStsChangeRecInfo == null) {
			TrackingStatusChangeRecord trackingStatusChangeRecord = new TrackingStatusChangeRecord();
			trackingStatusChangeRecord.setRequestTrackingId(Integer.parseInt(String.valueOf(map.get("requestTrackingId"))));
			trackingStatusChangeRecord.setChangeStatus(map.get("reqTrckCmdStatus").toString());
			trackingStatusChangeRecord.setStatusResultMsg(map.get("statusResultMsg").toString());

			trackingStatusChangeRecordMapper.insertTrackingStatusChangeHistory(trackingStatusChangeRecord);
		}
		// 상태값 업데이트 및 상태변경 히스토리 저장.
		return recCnt;
	}
}
