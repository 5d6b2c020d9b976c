/*
 * Runs the publisher's jobs end to end in a full Spring Boot context on a random port, against the
 * configured database and RabbitMQ and an embedded Kafka broker. Each test inserts its own request
 * and process rows, then triggers a job over HTTP, by publishing to a queue or by a direct call.
 * It then checks the rows by SQL and reads the notices that reach a temporary queue. That queue is
 * declared before every test and bound to every key under the notice prefix, so receive sees
 * notices in arrival order. The task mapper is a spy, so a test can make one update throw.
 */
package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doThrow;

import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component.KafkaManager;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component.RabbitMQComponent;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component.RabbitMQDynComponent;
import iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.mapper.TrackingCommandTaskInfoMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.skyscreamer.jsonassert.JSONAssert;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.util.AopTestUtils;

/**
 * The jobs of the service through its running context: the machine's MariaDB and RabbitMQ, and an
 * embedded Kafka broker.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@ExtendWith(OutputCaptureExtension.class)
class TrackingCommandPublisherJobsTest {

	/**
	 * Routing-key prefix of the notices: the setup binds it with #, which matches any words after
	 * it, and assertNotice appends the kind, create or del.
	 */
	private static final String NOTICE = "iitp.federatedTwins.DtEvtTracking.trackDataSub.kafka.listener.";

	@Autowired TestRestTemplate rest;
	@Autowired JdbcTemplate jdbc;
	@Autowired RabbitTemplate rabbit;
	@Autowired RabbitAdmin rabbitAdmin;
	@Autowired ApplicationContext ctx;
	@Autowired RabbitMQComponent rabbitMQComponent;
	@Autowired KafkaManager kafkaManager;
	@Autowired EmbeddedKafkaBroker broker;
	/**
	 * A spy keeps the real mapper's behaviour but lets a test stub one call, as the failure test
	 * does with doThrow.
	 */
	@SpyBean TrackingCommandTaskInfoMapper taskMapper;

	@Value("${rabbitmq.exchange.name}") String exchange;
	@Value("${rabbitmq.routing.key}") String routingKey;
	/**
	 * These are the same keys RabbitMQConfig binds to its three queues, so send reaches the
	 * service's listeners.
	 */
	@Value("${rabbitmq.command.routing.key}") String commandKey;
	@Value("${rabbitmq.process.routing.key}") String processKey;
	@Value("${rabbitmq.delete.routing.key}") String deleteKey;

	/** A queue of this test alone that the notices (and the keys that a test binds) reach. */
	private String notices;

	@BeforeEach
	void bindNotices() {
		// An empty name lets the broker name the queue, and declareQueue returns that name; being
		// exclusive, the queue goes away with the connection that declared it.
		notices = rabbitAdmin.declareQueue(new Queue("", false, true, false));
		bind(NOTICE + "#");
	}

	@Test
	void taskProcRunsEveryProcessOfTheRequest() throws Exception {
		int r = request();
		int dtp = process(r, "DTP", null);
		int dop = process(r, "DOP", null);

		assertEquals(200, get("/ctrlCmd/taskProc?requestTrackingId=" + r));

		for (int p : new int[] {dtp, dop}) {
			assertEquals("TRS05", status(p));
			assertEquals(List.of("TRS01", "TRS05"), history(p));
		}
		assertEquals(List.of(dtp), topicRows(r));
		// The DTP notice is expected before the DOP one, since receive takes the next message; DTP
		// uses its Kafka topic and DOP its twin id as the topic.
		String created = "{mode:'C',trckTp:'%s',group:'tracking',topic:'%s',payload:{testCode22:'ON'},requestTrackingId:%d,trackingProcessId:%d}";
		assertNotice("create", String.format(created, "DTP", "topic-" + r, r, dtp));
		assertNotice("create", String.format(created, "DOP", "twin-" + r, r, dop));
	}

	@Test
	void taskProcSingleRunsTheOneProcess() throws Exception {
		int r = request();
		int dtp = process(r, "DTP", null);
		int dop = process(r, "DOP", null);

		assertEquals(200, get("/ctrlCmd/taskProc/single?requestTrackingId=" + r + "&trackingProcessId=" + dtp));

		assertEquals(List.of("TRS01", "TRS05"), history(dtp));
		assertEquals(List.of(dtp), topicRows(r));
		assertNull(status(dop));
		assertNotice("create", String.format("{mode:'C',trckTp:'DTP',topic:'topic-%d',payload:{testCode:'ON'},trackingProcessId:%d}", r, dtp));
	}

	@Test
	void missingOrUnknownIdsAnswer500() {
		int r = request();
		assertEquals(500, get("/ctrlCmd/taskProc"));
		assertEquals(500, get("/ctrlCmd/taskProc?requestTrackingId=" + r));
		assertEquals(500, get("/ctrlCmd/taskProc/single?requestTrackingId=" + r + "&trackingProcessId=0"));
	}

	@Test
	void failingProcessGoesToTrs99AndItsRequestToCs99() throws Exception {
		int r = request();
		int p = process(r, "DOP", null);
		// AopTestUtils unwraps any proxy, so the field is set on the real component, and the
		// finally block restores it for later tests.
		RabbitMQComponent target = AopTestUtils.getUltimateTargetObject(rabbitMQComponent);
		RabbitTemplate working = target.rabbitTemplate;
		// Port 1 has no broker, so sending the notice fails; the endpoint still answers 200 while
		// the process ends at TRS99 and the request at CS99 with one change record.
		target.rabbitTemplate = new RabbitTemplate(new CachingConnectionFactory("127.0.0.1", 1));
		try {
			assertEquals(200, get("/ctrlCmd/taskProc?requestTrackingId=" + r));
		} finally {
			target.rabbitTemplate = working;
		}
		assertEquals(List.of("TRS01", "TRS99"), history(p));
		assertEquals("CS99", requestStatus(r));
		assertEquals(List.of("CS99"), changeRecords(r));

		int failing = request();
		int q = process(failing, "DTP", null);
		// Only the update to TRS01 throws, so that status is never written and the history holds
		// TRS99 alone.
		doThrow(new IllegalStateException("update refused")).when(taskMapper).updateTrackingProcessInfoMap(argThat(m -> "TRS01".equals(m.get("trackingStatus"))));
		assertEquals(200, get("/ctrlCmd/taskProc?requestTrackingId=" + failing));
		assertEquals(List.of("TRS99"), history(q));
		assertEquals("CS99", requestStatus(failing));
	}

	@Test
	void commandQueueRunsTheRequest() throws Exception {
		int r = request();
		int dtp = process(r, "DTP", null);
		int dop = process(r, "DOP", null);

		send(commandKey, "{\"requestTrackingId\":\"" + r + "\"}");

		await().until(() -> "TRS05".equals(status(dtp)) && "TRS05".equals(status(dop)));
		assertEquals(List.of(dtp), topicRows(r));
		assertNotice("create", String.format("{mode:'C',trckTp:'DTP',trackingProcessId:%d}", dtp));
	}

	@Test
	void processQueueRunsOneProcessOnlyWithBothIds() throws Exception {
		int r = request();
		int dtp = process(r, "DTP", null);
		int dop = process(r, "DOP", null);

		send(processKey, "{\"requestTrackingId\":\"" + r + "\"}");
		send(processKey, "{\"requestTrackingId\":\"" + r + "\",\"trackingProcessId\":\"" + dop + "\"}");

		await().until(() -> "TRS05".equals(status(dop)));
		assertEquals(List.of("TRS01", "TRS05"), history(dop));
		assertNull(status(dtp));
		assertNotice("create", String.format("{mode:'C',trckTp:'DOP',topic:'twin-%d',trackingProcessId:%d}", r, dop));
	}

	@Test
	void deleteQueueCompletesProcessesAndTheLastOneTheRequest() throws Exception {
		int r = request();
		int flagged = process(r, "DTP", "TRS66");
		int waiting = process(r, "DOP", "TRS05");
		String message = "{\"requestTrackingId\":%d,\"trackingProcessId\":%d,\"topic\":\"topic-%d\"}";
		String deleted = "{mode:'%s',group:'tracking',topic:'topic-%d',requestTrackingId:%d,trackingProcessId:%d}";

		send(deleteKey, String.format(message, r, flagged, r));
		assertNotice("del", String.format(deleted, "F", r, r, flagged));
		await().until(() -> "TRS20".equals(status(flagged)));
		assertEquals(List.of("TRS20"), history(flagged));
		assertEquals("CS01", requestStatus(r));

		send(deleteKey, String.format(message, r, waiting, r));
		assertNotice("del", String.format(deleted, "R", r, r, waiting));
		await().until(() -> "CS03".equals(requestStatus(r)));
		assertEquals("TRS20", status(waiting));
		assertEquals(List.of("CS03"), changeRecords(r));
	}

	@Test
	void kafkaSendRelaysTheJsonUnderItsRoutingKey() throws Exception {
		bind("relay.test.key");
		bind(routingKey);
		String body = "{\"topic\":\"t\",\"group\":\"g\",\"payload\":{\"a\":1},\"sendRoutingKey\":\"relay.test.key\"}";

		ResponseEntity<String> answer = rest.postForEntity("/fdt/detrck/pub/kafkaSend", json(body), String.class);

		assertEquals(201, answer.getStatusCodeValue());
		JSONAssert.assertEquals("{topic:'t',group:'g',payload:{a:1}}", answer.getBody(), true);
		JSONAssert.assertEquals(body, receive("relay.test.key"), true);
		assertEquals(500, rest.postForEntity("/fdt/detrck/pub/kafkaSend", json("not json"), String.class).getStatusCodeValue());

		JSONObject plain = new JSONObject();
		plain.put("topic", "t");
		// A message sent without a routing-key field goes out unchanged under the configured
		// routing key.
		rabbitMQComponent.sendMessage(plain);
		JSONAssert.assertEquals("{topic:'t'}", receive(routingKey), true);
	}

	@Test
	void deleteTopicSendsDeleteMessageThenTheDeleteNotice() throws Exception {
		String topic = "delete-" + UUID.randomUUID();
		// Equal thread counts before and after the call show that the admin client the endpoint
		// opens is closed again.
		long adminClients = adminClientThreads();

		assertEquals(200, get("/deleteTopic?topic=" + topic));

		assertEquals(adminClients, adminClientThreads());

		assertNotice("del", "{mode:'R',group:'tracking',topic:'" + topic + "'}");
		Map<String, Object> props = KafkaTestUtils.consumerProps("deleteTopicTest", "false", broker);
		try (Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(props, new StringDeserializer(), new StringDeserializer()).createConsumer()) {
			consumer.subscribe(List.of(topic));
			// The record value is the JSON-quoted string, so the quotes are part of the expected
			// value.
			assertEquals("\"Delete Message\"", KafkaTestUtils.getSingleRecord(consumer, topic).value());
		}
	}

	@Test
	void runnerDeletesEveryTopic() throws Exception {
		// The broker is shared by all the tests, so runner must also remove the topics that other
		// tests left. listTopics leaves out internal topics, so an empty list means that every
		// user topic is gone.
		broker.addTopics("runner-a", "runner-b");

		kafkaManager.runner();

		try (AdminClient admin = AdminClient.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString()))) {
			await().until(() -> admin.listTopics().names().get().isEmpty());
		}
	}

	@Test
	void dynamicQueueHandsWhatItSendsToReceiveMessage(CapturedOutput output) {
		RabbitMQDynComponent dyn = ctx.getBean(RabbitMQDynComponent.class);
		dyn.addNewQueue(exchange, "dynamicQueueTest", "dynamic.queue.test");
		SimpleMessageListenerContainer container = dyn.initContainer();
		container.start();
		try {
			JSONObject json = new JSONObject();
			json.put("mark", UUID.randomUUID().toString());
			dyn.sendMessage(json);
			await().until(() -> output.getOut().contains("Received message: " + json));
		} finally {
			container.stop();
			rabbitAdmin.deleteQueue("dynamicQueueTest");
		}
	}

	private long adminClientThreads() {
		// Each open Kafka AdminClient runs one thread whose name starts with this prefix.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("kafka-admin-client-thread")).count();
	}

	private int request() {
		// Creates a request in status CS01 and returns its generated id.
		return insert("data_event_tracking_request", "request_tracking_id", Map.of("req_trck_cmd_status", "CS01"));
	}

	/** A DTP process has the Kafka topic topic-R; the others go by their twin id twin-R. */
	private int process(int r, String type, String status) {
		Map<String, Object> row = new HashMap<>();
		row.put("request_tracking_id", r);
		row.put("tracking_process_type", type);
		row.put("federated_twin_id", "twin-" + r);
		row.put("tracking_kafka_topic", "DTP".equals(type) ? "topic-" + r : null);
		// A null status stands for a process that has not run yet.
		row.put("tracking_status", status);
		return insert("tracking_process", "tracking_process_id", row);
	}

	private int insert(String table, String key, Map<String, Object> row) {
		// Reads the database-generated key of the named column and narrows it to an int.
		return new SimpleJdbcInsert(jdbc).withTableName(table).usingGeneratedKeyColumns(key).executeAndReturnKey(row).intValue();
	}

	private String status(int p) {
		// queryForObject throws when no row matches, so only ids the test inserted are asked for.
		return jdbc.queryForObject("SELECT tracking_status FROM tracking_process WHERE tracking_process_id = ?", String.class, p);
	}

	private List<String> history(int p) {
		// Ordering by history_id lists the statuses in the order they were written.
		return jdbc.queryForList("SELECT tracking_status FROM tracking_process_status_history WHERE tracking_process_id = ? ORDER BY history_id", String.class, p);
	}

	private List<Integer> topicRows(int r) {
		return jdbc.queryForList("SELECT tracking_process_id FROM tracking_topic WHERE request_tracking_id = ?", Integer.class, r);
	}

	private String requestStatus(int r) {
		return jdbc.queryForObject("SELECT req_trck_cmd_status FROM data_event_tracking_request WHERE request_tracking_id = ?", String.class, r);
	}

	private List<String> changeRecords(int r) {
		return jdbc.queryForList("SELECT change_status FROM tracking_status_change_record WHERE request_tracking_id = ?", String.class, r);
	}

	private int get(String path) {
		// Every endpoint sits under /fdt/detrck/pub, and TestRestTemplate returns error statuses
		// such as 500 instead of throwing.
		return rest.getForEntity("/fdt/detrck/pub" + path, String.class).getStatusCodeValue();
	}

	private HttpEntity<String> json(String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return new HttpEntity<>(body, headers);
	}

	/** Publishes as another service would: plain JSON on the exchange. */
	private void send(String key, String body) {
		// The body is raw UTF-8 bytes marked as JSON, the content type the Jackson converter needs
		// before it will parse a message.
		rabbit.send(exchange, key, MessageBuilder.withBody(body.getBytes(StandardCharsets.UTF_8)).setContentType(MediaType.APPLICATION_JSON_VALUE).build());
	}

	private void bind(String key) {
		// A plain queue binding without arguments; binding keys that are already bound again does
		// no harm.
		rabbitAdmin.declareBinding(new Binding(notices, Binding.DestinationType.QUEUE, exchange, key, null));
	}

	/** The next message of this test's queue, which must have come under the given routing key. */
	private String receive(String key) {
		// Waits up to ten seconds, and a null result means nothing arrived in time.
		Message message = rabbit.receive(notices, 10000);
		assertNotNull(message, "nothing arrived under " + key);
		// Comparing the received routing key catches a message that came under another key bound
		// to the same queue.
		assertEquals(key, message.getMessageProperties().getReceivedRoutingKey());
		return new String(message.getBody(), StandardCharsets.UTF_8);
	}

	private void assertNotice(String kind, String expected) throws Exception {
		// The comparison is not strict, so the expected JSON may list only some of the notice's
		// fields.
		JSONAssert.assertEquals(expected, receive(NOTICE + kind), false);
	}
}
