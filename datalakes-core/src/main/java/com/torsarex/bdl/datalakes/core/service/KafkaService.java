package com.torsarex.bdl.datalakes.core.service;

import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerFactory;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

/**
 * Carries the stages of the datalake operations, one message a stage. A message is keyed by the
 * datalake name, so the stages of one datalake stay in order, and its value is
 * "stagePrefix:stage:retryNumber". Retries go to their own topic; both topics are consumed here.
 */
@Service
public class KafkaService {

  private static final Logger logger = LoggerFactory.getLogger(KafkaService.class);

  private final KafkaTemplate<String, String> kafkaTemplate;
  private final DatalakeService datalakeService;
  private final InfrastructureProviderDatalakeProvisionerOptions options;

  @Value("${bdl.kafka.operationsTopic}")
  private String operationsTopic;

  @Value("${bdl.kafka.retryOperationsTopic}")
  private String retryOperationsTopic;

  /**
   * The datalake service holds this service, so it is handed in lazily.
   */
  @Autowired
  public KafkaService(KafkaTemplate<String, String> kafkaTemplate, @Lazy DatalakeService datalakeService,
                      InfrastructureProviderDatalakeProvisionerOptions options) {
    this.kafkaTemplate = kafkaTemplate;
    this.datalakeService = datalakeService;
    this.options = options;
  }

  /**
   * Sends the stage and waits until the broker has taken it.
   */
  public void sendOperationSynchronously(String stagePrefix, String datalakeName, String stage, String retryNumber) throws Exception {
    kafkaTemplate.send(operationsTopic, datalakeName, stagePrefix + ":" + stage + ":" + retryNumber).get();
  }

  public void sendRetryOperationSynchronously(String stagePrefix, String datalakeName, String stage, String retryNumber) throws Exception {
    kafkaTemplate.send(retryOperationsTopic, datalakeName, stagePrefix + ":" + stage + ":" + retryNumber).get();
  }

  /**
   * Runs one stage on the handler of the datalake's current operation. A stage that still fails
   * after its retries has marked the operation failed; it is logged here and not redelivered.
   */
  @KafkaListener(topics = {"${bdl.kafka.operationsTopic}", "${bdl.kafka.retryOperationsTopic}"})
  public void consumeOperation(ConsumerRecord<String, String> record) {
    String[] parts = record.value().split(":");
    String stage = parts[1];
    Integer retryNumber = Integer.valueOf(parts[2]);
    try {
      Datalake datalake = datalakeService.getDatabaseService().get(record.key());
      if (datalake == null) {
        logger.warn("Stage {} of {} skipped: the datalake {} doesn't exist.", stage, parts[0], record.key());
        return;
      }
      InfrastructureProviderDatalakeProvisionerFactory.getProvisioner(datalake, datalakeService, options)
          .getHandlerForCurrentOperation().handleStage(stage, retryNumber);
    } catch (Exception ex) {
      logger.error("Stage {} of {} for datalake {} failed: {}", stage, parts[0], record.key(), ex.getMessage());
    }
  }
}
