/*
 * Stand-in for the Kafka host of the README's start, not part of the service: runs the real Kafka
 * broker from Maven Central (spring-kafka-test's EmbeddedKafkaBroker) on localhost:9092, then starts
 * the service in the same process.
 */
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.TrackingCommandPublisherApplication;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaBrokerLauncher {

	public static void main(String[] args) {
		new EmbeddedKafkaBroker(1).kafkaPorts(9092).afterPropertiesSet();
		TrackingCommandPublisherApplication.main(args);
	}
}
