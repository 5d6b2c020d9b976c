/*
 * Exposes REST endpoints under /fdt/detrck/pub that start tracking command processing through the
 * service, forward a posted JSON message to RabbitMQ, and delete a Kafka topic and then send a
 * deletion message. Each handler copies the caller's Content-Type header into the response and
 * turns any exception into the server error status from Constant instead of letting it propagate.
 * Query parameters are put into a HashMap that the service reads by key, so the key names used
 * here must match the ones the service and its mappers read.
 */
package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.controller;

import iitp.federatedTwins.DtEvtTracking.common.util.Constant;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component.KafkaManager;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component.KafkaProducer;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component.RabbitMQComponent;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.service.TrackingCmdPrdService;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/*****************************************************************************
*
*  @inner class Name    : TrackingCmdPubResController
*  @inner class Define  : 트래킹 서비스 커맨드 퍼블리셔 컨트롤러                  
*
*****************************************************************************/
@RestController
@RequestMapping("/fdt/detrck/pub")
public class TrackingCmdPubResController {
	/**
	 * Used to fetch the RabbitMQComponent and KafkaProducer beans at request time rather than
	 * injecting them as fields.
	 */
	@Autowired
	ApplicationContext ctx;
	
	/** Service */
	private final TrackingCmdPrdService ctrlCmdPrdService;

	/** logger */
	private final Logger logger = LoggerFactory.getLogger(TrackingCmdPubResController.class);

	/** KafkaUtil */
	@Autowired
	private KafkaManager kafkaManager;

	
	/**
	 * 생성자 
	 * @param ctrlCmdPrdService
	 */
	public TrackingCmdPubResController(TrackingCmdPrdService ctrlCmdPrdService) {
		super();
		this.ctrlCmdPrdService = ctrlCmdPrdService;
	}

	/**
	 * 트래킹 커맨드 처리 실행 API.
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@GetMapping(value = "/ctrlCmd/taskProc")
	public ResponseEntity<JSONObject> executeTackProc(HttpServletRequest request) throws Exception {

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.add("Content-Type", request.getHeader("Content-Type"));
		HashMap<String, Object> map = new HashMap<>();
		HttpStatus resultSts = Constant.HTTP_OK_STAT;
		try {
			logger.debug("requestTrackingId : {} " + request.getParameter("requestTrackingId"));

			String requestTrackingId = request.getParameter("requestTrackingId");
			// A blank or missing id leaves the map empty, so the service is called with an empty
			// map; flag N is stored only together with the id.
			if(!"".equals(requestTrackingId) && requestTrackingId != null ) {
				map.put("requestTrackingId", requestTrackingId);
				map.put("flag", "N");
			}

			// The service throws when its query returns no tracking process, which lands in the
			// catch below and yields the server error status.
			ctrlCmdPrdService.executeTrackingCommndProc(map);
			resultSts = Constant.HTTP_OK_STAT;
		} catch (Exception e) {
			logger.error("Error Message : {} ", e);
			resultSts = Constant.HTTP_SERVER_ERROR_STAT;
		}

		return new ResponseEntity(httpHeaders, resultSts);
	}

	/**
	 * 단일 트래킹 프로세스 처리 실행 API.
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@GetMapping(value = "/ctrlCmd/taskProc/single")
	public ResponseEntity<JSONObject> executeTackProcSingle(HttpServletRequest request) throws Exception {

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.add("Content-Type", request.getHeader("Content-Type"));
		HashMap<String, Object> map = new HashMap<>();
		HttpStatus resultSts = Constant.HTTP_OK_STAT;
		try {
			logger.debug("requestTrackingId : {} " + request.getParameter("requestTrackingId"));
			logger.debug("trackingProcessId : {} " + request.getParameter("trackingProcessId"));

			String requestTrackingId = request.getParameter("requestTrackingId");
			String trackingProcessId = request.getParameter("trackingProcessId");

			// Each id is added only when present and non-empty, and requestTrackingId also brings
			// flag N.
			if(!"".equals(requestTrackingId) && requestTrackingId != null ) {
				map.put("requestTrackingId", requestTrackingId);
				map.put("flag", "N");
			}
			if(!"".equals(trackingProcessId) && trackingProcessId != null ) {
				map.put("trackingProcessId", trackingProcessId);
			}

			// Throws when no process with a positive id matches; a failed send is recorded as an
			// error status inside the service, so the endpoint can still answer OK.
			ctrlCmdPrdService.executeTrackingProcessSingle(map);
			resultSts = Constant.HTTP_OK_STAT;
		} catch (Exception e) {
			logger.error("Error Message : {} ", e);
			resultSts = Constant.HTTP_SERVER_ERROR_STAT;
		}

		return new ResponseEntity(httpHeaders, resultSts);
	}
	
	/**
	 * @param request
	 * @param body
	 * @return
	 * @throws Exception
	 */
	@PostMapping(value = "/kafkaSend")
    public ResponseEntity<JSONObject> getKafkaSend(HttpServletRequest request, @RequestBody String body) throws Exception {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", request.getHeader("Content-Type"));
        // Starts as the created status, and only a failure below replaces it with the server error
        // status.
        HttpStatus resultSts = Constant.HTTP_CREATE_STAT;
        logger.info("================ Publisher kafkaSend ==============");
		System.out.println(body);
	
        HashMap<String, Object> map = new HashMap<>();
        try {
			logger.info("================ getKafkaSend ================");  

			JSONParser parser  = new JSONParser();	
			// A body that is not valid JSON, or is a JSON array rather than an object, throws here
			// and leaves the response map empty.
			JSONObject jsonObject = (JSONObject) parser.parse(body); // 받은 json 데이터를 담아준다.   

			System.out.println(jsonObject); 
		
			//----- RabbitMQ -----//
			map.put("topic", jsonObject.get("topic"));
			map.put("group", jsonObject.get("group"));
			map.put("payload", jsonObject.get("payload"));
	
			// A missing sendRoutingKey yields null, which is passed to sendMessage as it is.
			String sendRoutingKey = (String)jsonObject.get("sendRoutingKey");

			// RabbitMQ Bean
			RabbitMQComponent rabbitMQ = ctx.getBean(RabbitMQComponent.class);
			rabbitMQ.sendMessage(jsonObject, sendRoutingKey);  
			//--------------------//

        } catch (Exception e) {
         	resultSts = Constant.HTTP_SERVER_ERROR_STAT;
         	logger.debug("resultSts : {} ", resultSts);
            logger.error("Error Message : {} ", e);
        }
		// The response body holds whatever keys were copied before any failure, possibly none.
		return new ResponseEntity(new JSONObject(map), httpHeaders, resultSts);
    }

	/**
	 * @param request
	 * @param topic
	 * @return
	 */
	@GetMapping(value = "/deleteTopic")
	public ResponseEntity<JSONObject> deleteTopic(HttpServletRequest request, String topic) {
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.add("Content-Type", request.getHeader("Content-Type"));
		HashMap<String, Object> map = new HashMap<>();
		HttpStatus resultSts = Constant.HTTP_OK_STAT;
		try {
			// topic is bound from the request parameter of the same name; if the deletion throws,
			// no message is sent and the status becomes server error.
			kafkaManager.deleteTopic(topic);
			map.put("topic", topic); 
			map.put("payload", "Delete Message");
			// The same mode R that deleteProcess uses for processes not in status TRS66.
			map.put("mode", "R");
		
			KafkaProducer kafkaProducer = ctx.getBean(KafkaProducer.class);
			kafkaProducer.sendTopic(map);

		} catch (Exception e) {
			resultSts = Constant.HTTP_SERVER_ERROR_STAT;
			logger.debug("resultSts : {} ", resultSts);
			logger.error("Error Message : {} ", e);
		}
		
		return new ResponseEntity(httpHeaders, resultSts);
	}
}
