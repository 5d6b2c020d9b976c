/*
 * Sends a payload to the Kafka topic named in a request map. Once the broker acknowledges the
 * send, it updates process and topic state through TrackingCmdPrdService, publishes a create or
 * delete notice to RabbitMQ, and writes the process status. The same map travels from sendTopic
 * through the success callback into sendRabbitMqMsg, which adds keys to it in the delete case. A
 * failed Kafka send ends the chain before any database or RabbitMQ work. A failure inside
 * sendRabbitMqMsg still ends in a status update marked as error.
 */
package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component;

import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingProcessInfoMapper;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.service.TrackingCmdPrdService;

import java.util.HashMap;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.kafka.core.KafkaProducerException;
import org.springframework.kafka.core.KafkaSendCallback;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;

@Component
public class KafkaProducer {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Optional injection: the field stays null when no bean with this qualifier exists.
     */
    @Autowired(required=false)
    @Qualifier("poolHttpClientConnManager")
    private PoolingHttpClientConnectionManager connManager;

    @Autowired ApplicationContext ctx;

    @Autowired
    TrackingCmdPrdService trackingCmdPrdService;

    @Autowired
    TrackingProcessInfoMapper trackingProcessInfoMapper;

    @Autowired
    private KafkaTemplate<String, Object> kafkaTemplate;

    @Autowired
    public RabbitMQComponent rabbitMQComponent;


    /**
     * Returns as soon as the record is handed to the template, and the outcome is handled later in
     * the callback. The map must hold a String under "topic", or the cast throws before anything
     * is sent. Its "payload" value is sent as the record value, with no key.
     */
    public void sendTopic(HashMap<String, Object> map) throws Exception {

        ListenableFuture<SendResult<String, Object>> future =  kafkaTemplate
                .send((String)map.get("topic"), map.get("payload"));

        future.addCallback(new KafkaSendCallback<String, Object>() {
            @Override
            public void onSuccess(SendResult<String, Object> result) {
                try {
                    log.info("Success to send message.");
                    log.info("Sent message=[" + map.get("payload") + "] with offset=[" + result.getRecordMetadata().offset() +"]");

                    // Order matters: process and topic rows are updated before the RabbitMQ
                    // notice. If this call throws, sendRabbitMqMsg is skipped and the exception is
                    // only printed below.
                    trackingCmdPrdService.updateProcessAndInsertTopic(map);
                    sendRabbitMqMsg(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(final KafkaProducerException ex) {
                // On this path neither the service update nor the RabbitMQ message happens, so the
                // process status stays as it was before the send.
                ProducerRecord<Object, Object> failedProducerRecord = ex.getFailedProducerRecord();
                log.error("Fail to send message.", failedProducerRecord);
                log.info("**************************Send Fail**************************");
                throw new RuntimeException(ex);

            }
        });


    }

    public void sendRabbitMqMsg(HashMap<String, Object> map) throws Exception{

        HashMap<String, Object> pMap = new HashMap<String, Object>();
        try {
            log.info("Success to send message.");
            log.info("Sent message=[" + map.get("payload") + "]");

            String routingKey = "";
            JSONObject json = new JSONObject();
            // Only mode "C" builds a create notice, and any other mode, including a missing one,
            // falls to the delete branch. For example, mode "C" with trckTp "DTP" inserts the
            // topic row, uses the create routing key and sets trackingStatus "TRS05".
            if(map.get("mode") != null && map.get("mode").equals("C") ) {
                if( "DTP".equals(map.get("trckTp")) ){
                    trackingCmdPrdService.insertTopic(map);
                }

                json.put("mode", map.get("mode"));
                json.put("trckTp", map.get("trckTp"));
                json.put("group", "tracking");
                json.put("topic", map.get("topic"));
                json.put("payload", map.get("payload"));
                json.put("requestTrackingId", map.get("requestTrackingId"));
                json.put("trackingProcessId", map.get("trackingProcessId"));

                routingKey = "iitp.federatedTwins.DtEvtTracking.trackDataSub.kafka.listener.create";

                pMap.put("trackingStatus",  "TRS05");
                pMap.put("trackingProcessId", map.get("trackingProcessId"));
                pMap.put("statusResultMsg", "Tracking Process STATUS WAIT Update Success");

            } else {

                json.put("mode", map.get("mode"));
                json.put("group", "tracking");
                json.put("topic", map.get("topic"));
                json.put("requestTrackingId", map.get("requestTrackingId"));
                json.put("trackingProcessId", map.get("trackingProcessId"));

                // These keys go into the caller's map itself, not into the JSON sent to RabbitMQ.
                map.put("topicName", map.get("topic"));
                map.put("groupName", "tracking");

                routingKey = "iitp.federatedTwins.DtEvtTracking.trackDataSub.kafka.listener.del";

                pMap.put("trackingStatus",  "TRS20");
                pMap.put("reqTrckCmdStatus", "CS03");   // 반영완료
                pMap.put("trackingProcessId", map.get("trackingProcessId"));
                pMap.put("requestTrackingId", map.get("requestTrackingId"));
                pMap.put("statusResultMsg", "Tracking Process STATUS COMPLETE Update Success ==> KAFKA LSTN DELETE ");

            }

            // Both branches publish here through the exchange configured in RabbitMQComponent, and
            // an exception from the branch work or from this send goes to the catch.
            rabbitMQComponent.sendMessage(json, routingKey);
        } catch(Exception ex) {
            log.error("sendRabbitMqMsg Error Message : {}", ex);
            // Overwrites any status keys the branch already set, so the error values win. For
            // example, a send failure after the create branch ends with TRS99 and CS99 instead of
            // TRS05.
            pMap.put("trackingStatus",  "TRS99");
            pMap.put("reqTrckCmdStatus", "CS99");
            pMap.put("trackingProcessId", map.get("trackingProcessId"));
            pMap.put("requestTrackingId", map.get("requestTrackingId"));
            pMap.put("statusResultMsg", "Tracking Process STATUS ERROR Update Success");


        } finally {
            // Runs on success and on error, so pMap is always written; a failure here is only
            // printed and never reaches the caller.
            try {
                trackingCmdPrdService.updateWithHisAndTrackingProcInfo(pMap);
            } catch(Exception ex1) {ex1.printStackTrace();}
        }

    }
}
