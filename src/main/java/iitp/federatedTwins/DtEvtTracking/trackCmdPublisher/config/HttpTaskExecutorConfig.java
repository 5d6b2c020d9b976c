/*
 * Registers three shared Spring beans under explicit names for outbound HTTP work: a bounded
 * thread-pool task executor, a scheduled executor and a pooled HTTP connection manager.
 */
package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.config;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class HttpTaskExecutorConfig {
	@Bean(name="httpTaskExecutor")
	public ThreadPoolTaskExecutor httpTaskExcutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// Up to 100 threads take tasks directly, the next 100 tasks wait in the queue, and only
		// when that queue is full does the pool grow toward 200 threads.
		executor.setCorePoolSize(100);
		executor.setMaxPoolSize(200);
		executor.setQueueCapacity(100);
		executor.setWaitForTasksToCompleteOnShutdown(true);
		executor.setAwaitTerminationSeconds(30);
		// Once 200 threads are busy and 100 tasks are queued, a new task runs on the submitting
		// thread, which slows the caller instead of dropping the work.
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		executor.setThreadNamePrefix("Http-Task-");
		executor.initialize();
		return executor;
	}

	@Bean(name="scheduleHttpTaskExecutor")
	public ScheduledThreadPoolExecutor threadPoolIntervalTaskScheduler() {
		ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());
		scheduler.setCorePoolSize(100);
		scheduler.setMaximumPoolSize(200);
	   return scheduler;
	}

	@Bean(name="poolHttpClientConnManager")
	public PoolingHttpClientConnectionManager poolHttpClientConnectManager() {
		PoolingHttpClientConnectionManager httpCnnMananger = new PoolingHttpClientConnectionManager();
		//건수 변경 필요함.
		httpCnnMananger.setMaxTotal(1000);
		// With the per-route limit equal to the total, requests to a single host may hold all 1000
		// connections.
		httpCnnMananger.setDefaultMaxPerRoute(1000);
		return httpCnnMananger;
	}
}
