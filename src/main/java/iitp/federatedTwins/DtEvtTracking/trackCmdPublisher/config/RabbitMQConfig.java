/*
 * Declares the publisher's RabbitMQ topology: one topic exchange named by configuration, three
 * queues each bound to it under its own configured routing key, a Jackson JSON converter and a
 * RabbitAdmin. When several Queue beans exist, Spring injects the one whose bean name matches the
 * parameter name, which is how each binding method gets its own queue. The RabbitAdmin declares
 * the exchange, the queues and the bindings on the broker when a connection opens.
 */
package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.config;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 퍼블리셔 교환기, 수신 큐와 바인딩, JSON 메시지 변환기.
 */
@Configuration
public class RabbitMQConfig {

	@Bean
	public TopicExchange exchange(@Value("${rabbitmq.exchange.name}") String exchangeName) {
		// With the single-name constructor the exchange is durable and not auto-deleted, so it
		// outlives restarts of the service.
		return new TopicExchange(exchangeName);
	}

	@Bean
	public Queue pubTrackingCommandSendQueue() {
		// A queue built from its name alone is durable, not exclusive and not auto-deleted.
		return new Queue("pubTrackingCommandSendQueue");
	}

	@Bean
	public Queue pubTrackingProcessSendQueue() {
		return new Queue("pubTrackingProcessSendQueue");
	}

	@Bean
	public Queue pubTopicDeleteQueue() {
		return new Queue("pubTopicDeleteQueue");
	}

	@Bean
	public Binding pubTrackingCommandSendBinding(Queue pubTrackingCommandSendQueue, TopicExchange exchange,
			@Value("${rabbitmq.command.routing.key}") String key) {
		// A topic binding key may use * and # wildcards, so one configured key can route several
		// routing keys to this queue.
		return BindingBuilder.bind(pubTrackingCommandSendQueue).to(exchange).with(key);
	}

	@Bean
	public Binding pubTrackingProcessSendBinding(Queue pubTrackingProcessSendQueue, TopicExchange exchange,
			@Value("${rabbitmq.process.routing.key}") String key) {
		return BindingBuilder.bind(pubTrackingProcessSendQueue).to(exchange).with(key);
	}

	@Bean
	public Binding pubTopicDeleteBinding(Queue pubTopicDeleteQueue, TopicExchange exchange,
			@Value("${rabbitmq.delete.routing.key}") String key) {
		return BindingBuilder.bind(pubTopicDeleteQueue).to(exchange).with(key);
	}

	// JSONObject 를 JSON 으로 보내고 받는다.
	@Bean
	public MessageConverter jackson2JsonMessageConverter() {
		return new Jackson2JsonMessageConverter();
	}

	@Bean
	public RabbitAdmin rabbitAdmin(ConnectionFactory connectionFactory) {
		// The test also uses this admin to declare its own temporary queue and bindings.
		return new RabbitAdmin(connectionFactory);
	}
}
