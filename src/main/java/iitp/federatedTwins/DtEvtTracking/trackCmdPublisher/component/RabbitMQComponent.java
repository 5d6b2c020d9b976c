/*
 * Publishes JSON messages to the configured exchange and consumes three queues whose names are
 * read from queue beans at startup. Each listener checks the identifiers it needs, builds a
 * request map and hands it to TrackingCmdPrdService. Any exception is caught and logged, so none
 * reaches the listener container.
 */
package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component;

import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.service.TrackingCmdPrdService;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;

@Component
@Repository
public class RabbitMQComponent {
    private static final Logger log = LoggerFactory.getLogger(RabbitMQComponent.class);

    private final Logger logger = LoggerFactory.getLogger(RabbitMQComponent.class);

    @Value("${rabbitmq.exchange.name}")
    private String exchangeName;

    @Value("${rabbitmq.routing.key}")
    private String routingKey;



    @Autowired
    public RabbitTemplate rabbitTemplate;

    @Autowired
    public TrackingCmdPrdService ctrlCmdPrdService;


    /**
     * Uses the routing key from rabbitmq.routing.key, while the overload below lets callers such
     * as KafkaProducer choose the key for each message.
     */
    public void sendMessage(JSONObject json) {
        rabbitTemplate.convertAndSend(exchangeName, routingKey, json);
    }


    public void sendMessage(JSONObject json, String sendRoutingKey) {
        rabbitTemplate.convertAndSend(exchangeName, sendRoutingKey, json);
    }

    /* 수신한 requestTrackingId로 추적 명령 처리를 실행한다.
     * */
    @RabbitListener(queues = "#{pubTrackingCommandSendQueue.getName()}")
    public void pubTrackingCommandSend(JSONObject json){

        logger.info("Pub Received message : {} ", json.toString());
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            logger.debug("requestTrackingId : {} ", json.get("requestTrackingId"));
            // A value that is not a String throws ClassCastException here, and the catch below
            // logs it.
            String requestTrackingId = (String) json.get("requestTrackingId");

            // A null or empty id only produces a debug log, and the service is not called.
            if("".equals(requestTrackingId) || requestTrackingId == null) {
                logger.debug("**************  pubTrackingCommandSend ==> none requestTrackingId in the received data ***************** ");
            } else {
                map.put("requestTrackingId", requestTrackingId);
                // The flag "N" is passed to the service unchanged, and both id-based listeners set
                // it the same way.
                map.put("flag", "N");
                ctrlCmdPrdService.executeTrackingCommndProc(map);
            }

        } catch (Exception ex) {
            logger.error("pubTrackingCommandSend Error Message : {} ", ex);

        }
    }

    /* 수신한 requestTrackingId와 trackingProcessId로 단일 추적 프로세스를 처리한다.
     * */
    @RabbitListener(queues = "#{pubTrackingProcessSendQueue.getName()}")
    public void pubTrackingProcessSend(JSONObject json){

        logger.info("Pub Received message : {} ", json.toString());
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            logger.debug("requestTrackingId : {} ", json.get("requestTrackingId"));
            logger.debug("trackingProcessId : {} ", json.get("trackingProcessId"));
            String requestTrackingId = (String) json.get("requestTrackingId");
            String trackingProcessId = (String) json.get("trackingProcessId");

            if("".equals(requestTrackingId) || requestTrackingId == null) {
                logger.debug("**************  pubTrackingProcessSend ==> none requestTrackingId in the received data ***************** ");
            } else {
                map.put("requestTrackingId", requestTrackingId);
                map.put("flag", "N");

                // Both ids are required: with a request id but no process id, the map is built and
                // dropped without any service call.
                if("".equals(trackingProcessId) || trackingProcessId == null) {
                    logger.debug("**************  pubTrackingProcessSend ==> none trackingProcessId in the received data ***************** ");
                } else {
                    map.put("trackingProcessId", trackingProcessId);
                    ctrlCmdPrdService.executeTrackingProcessSingle(map);
                }

            }

        } catch (Exception ex) {
            logger.error("pubTrackingProcessSend Error Message : {} ", ex);

        }
    }

    /**
     * The queue name is resolved from the pubTopicDeleteQueue bean at startup through a SpEL
     * expression.
     */
    @RabbitListener(queues = "#{pubTopicDeleteQueue.getName()}")
    public void listenPubDelTopic(JSONObject json) throws Exception {
        try {
            logger.info("listenPubDelTopic >>>>>>>>>> : {}", json.toJSONString());
            // The whole received message goes to deleteProcess unchanged; despite the throws
            // clause, errors are caught here and only logged.
            ctrlCmdPrdService.deleteProcess(json);
        } catch(Exception ex) {
            logger.error("listenPubDelTopic Error Message : {}", ex);
        }

    }
}
