package iitp.federatedTwins.DtEvtTracking.trackCmdPublisher;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Scheduling is switched on, and scanning covers all of DtEvtTracking so beans in sibling packages
 * such as common.mapper are found; MyBatis takes the @Mapper interfaces of the same packages.
 */
@EnableScheduling
@SpringBootApplication(scanBasePackages = "iitp.federatedTwins.DtEvtTracking")
@ComponentScan("iitp.federatedTwins.DtEvtTracking")
@MapperScan(basePackages = "iitp.federatedTwins.DtEvtTracking", annotationClass = Mapper.class)
public class TrackingCommandPublisherApplication {

	public static void main(String[] args) {
		SpringApplication.run(TrackingCommandPublisherApplication.class, args);
	}

}
