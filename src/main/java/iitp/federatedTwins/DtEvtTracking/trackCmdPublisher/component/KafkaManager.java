package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.TopicListing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class KafkaManager{

    private static final Logger logger = LoggerFactory.getLogger(KafkaManager.class);

    @Value("${spring.kafka.bootstrap-servers}")
    private String bootstrapServers;


   /**
    * Requests deletion of one topic through a new admin client on the configured bootstrap address. Closing
    * the client waits for the request to complete; its result is not checked, so failures are not
    * seen here.
    */
   public void deleteTopic(String topicName)  {
       Properties configs = new Properties();
       configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);

       AdminClient admin = AdminClient.create(configs);

       logger.info("topicName : {}", topicName);

        admin.deleteTopics(Collections.singleton(topicName));
        admin.close();

   }

    /**
     * Blocks until the full topic list arrives, then sends one delete request per topic name
     * without checking any of them; closing the client waits for them to complete.
     */
    public void runner() throws InterruptedException, ExecutionException {
        Properties configs = new Properties();
        configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);

        try (AdminClient admin = AdminClient.create(configs)) {

            Map<String, TopicListing> topics = admin.listTopics().namesToListings().get();

            logger.info("topics : {}", topics);

            for (String topicName : topics.keySet()) {
                admin.deleteTopics(Collections.singleton(topicName));
            }
        }
    }

}
