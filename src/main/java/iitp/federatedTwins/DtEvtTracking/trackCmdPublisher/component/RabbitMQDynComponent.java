/*
 * Creates a dedicated queue bound to an exchange, plus a listener container for it, and each
 * prototype instance keeps its own exchange, queue and routing key. addNewQueue must run first,
 * because until then those stored names are null. initContainer reads the stored queue name, and
 * the one-argument sendMessage reads the stored exchange and routing key. Messages arriving on the
 * container are converted by the Jackson converter and passed to receiveMessage.
 */
package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.component;

import java.util.Collections;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RabbitMQDynComponent {
    private static final Logger log = LoggerFactory.getLogger(RabbitMQDynComponent.class);

    @Autowired ApplicationContext ctx;

    private String exchangeName;

    public String routingKey;

    public String queueName;

    @Autowired
    private RabbitAdmin rabbitAdmin;

    @Autowired
    private ConnectionFactory connectionFactory;

    @Autowired
    private MessageConverter jackson2JsonMessageConverter;

    @Autowired
    private TopicExchange exchange;

    @Autowired
    public RabbitTemplate rabbitTemplate;

    //전용 큐 및 바인딩을 추가한다.
    public void addNewQueue(String exchangeName, String queueName, String routingKey)
    {
        this.exchangeName = exchangeName;
        this.routingKey = routingKey;
        this.queueName = queueName;

        // 큐 정의 추가
        Queue queue = new Queue(queueName, true, false, false);

        // 라우팅 키와 큐를 바인딩해주는 바인딩
        Binding binding = new Binding(queueName, Binding.DestinationType.QUEUE, exchangeName, routingKey, Collections.emptyMap());


        // Declares a durable queue that is neither exclusive nor auto-deleted, then binds it to
        // exchangeName with the given key; the autowired exchange bean is not used for this
        // binding.
        rabbitAdmin.declareQueue(queue);
        rabbitAdmin.declareBinding(binding);
    }


    // messageListener 로 사용할 MessageListenerAdapter 를 생성
    public MessageListenerAdapter listenerAdapter() {
        // The adapter invokes receiveMessage on this same instance, so each container delivers to
        // the component that built it.
        MessageListenerAdapter listenerAdapter = new MessageListenerAdapter(this, "receiveMessage");
        listenerAdapter.setDefaultListenerMethod("receiveMessage");
        listenerAdapter.setMessageConverter(jackson2JsonMessageConverter);
        return listenerAdapter;
    }

    public SimpleMessageListenerContainer initContainer() {
        // The container is created with new and not registered with the context, so the caller has
        // to start and stop it.
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.setQueueNames(queueName);  // 큐 이름
        container.setMessageListener(listenerAdapter());
        return container;
    }

    /* 기본 라우팅 키로 메시지를 전송한다.
     * */
    public void sendMessage(JSONObject json) {
        rabbitTemplate.convertAndSend(exchangeName, routingKey, json);
    }


    public void sendMessage(JSONObject json, String sendRoutingKey) {
        rabbitTemplate.convertAndSend(exchangeName, sendRoutingKey, json);
    }


    // 리스너 어댑터가 호출하는 수신 메서드
    public void receiveMessage(JSONObject json) {
        // Received messages are only printed to standard output, not written through the class
        // logger.
        System.out.println("Received message: " + json.toString());
    }
}
