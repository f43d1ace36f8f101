/*
 * Runs one named stage of a datalake operation at a time and retries it when it fails. handleStage
 * calls the subclass's executeStage. A stage that succeeds calls addNextStage, which saves a new
 * current-operation status on the shared datalake and then publishes the next stage name through
 * the Kafka service under stagePrefix(). A failing stage is republished by retryStage until the
 * retry limit is passed; then the status is marked failed, saved and the error rethrown.
 */
package com.torsarex.bdl.datalakes.core.backends.handler;

import com.torsarex.bdl.credentials.common.model.Credential;
import com.torsarex.bdl.datalakes.common.model.Datalake;
import com.torsarex.bdl.datalakes.common.model.DatalakeCurrentOperationStatus;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisioner;
import com.torsarex.bdl.datalakes.core.backends.provisioner.InfrastructureProviderDatalakeProvisionerOptions;
import com.torsarex.bdl.datalakes.core.service.DatalakeService;

public abstract class DatalakeOperationStageHandler {
  protected Datalake datalake;
  protected DatalakeService datalakeService;
  protected InfrastructureProviderDatalakeProvisioner provisioner;

  /**
   * Supplies the per-stage retry limit read in handleStage.
   */
  protected InfrastructureProviderDatalakeProvisionerOptions options;

  public DatalakeOperationStageHandler(Datalake datalake, DatalakeService datalakeService,
                                       InfrastructureProviderDatalakeProvisioner provisioner, InfrastructureProviderDatalakeProvisionerOptions options) {
    this.datalake = datalake;
    this.datalakeService = datalakeService;
    this.provisioner = provisioner;
    this.options = options;
  }

  /**
   * Maps a stage name to the stage run after it; skipStage relies on it.
   */
  abstract public String getFollowingStageOf(String stageName) throws Exception;

  /**
   * handleStage does nothing when a stage succeeds, so the stage itself must call addNextStage, as
   * the EKS handlers do.
   */
  abstract public void executeStage(String stageName) throws Exception;

  /**
   * retryNumber counts the retries already made for this stage. On failure it is raised by one and
   * compared with getMaxRetriesForStage(). With a limit of 3, a call with 2 becomes 3 and is
   * retried, while a call with 3 becomes 4 and fails for good.
   */
  public void handleStage(String stageName, Integer retryNumber) throws Exception {
    Exception exception = null;
    try {
      executeStage(stageName);
    } catch (Exception ex) {
      ex.printStackTrace();
      exception = ex;
    }
    if (exception != null) {
      retryNumber = retryNumber + 1;
      if (retryNumber > options.getMaxRetriesForStage()) {
        // The failed flag is saved before the rethrow, so the stored status records the failure
        // even though no further message is sent.
        this.datalake.getDatalakeCurrentOperationStatus().setHasFailed(true);
        datalakeService.getDatabaseService().update(this.datalake);
        throw exception;
      } else {
        retryStage(stageName, retryNumber);
      }
    }
  }

  /**
   * Unboxes the current stage number, so a status without one throws NullPointerException. The
   * database is updated before the message is sent.
   */
  public void addNextStage(String nextStageToBeExecuted) throws Exception {
    Integer oldStageNumber = this.datalake.getDatalakeCurrentOperationStatus().getCurrentStage();
    // Replaces the status instead of editing it. The new status holds the next stage name, the old
    // stage number plus one and numberOfStages().
    this.datalake.setDatalakeCurrentOperationStatus(new DatalakeCurrentOperationStatus(null,
      nextStageToBeExecuted, 0, oldStageNumber + 1, numberOfStages(), false));
    datalakeService.getDatabaseService().update(this.datalake);
    // The last argument is a retry number as text, here zero; retryStage fills the same field with
    // its count.
    datalakeService.getKafkaService().sendOperationSynchronously(stagePrefix(),
      this.datalake.getName(), nextStageToBeExecuted, "0");
  }

  /**
   * Unlike addNextStage, keeps the current status and stage number and only sets the retry count
   * and clears the failed flag. It then republishes the same stage.
   */
  public void retryStage(String nextStageToBeExecuted, Integer retryNumber) throws Exception {
    this.datalake.getDatalakeCurrentOperationStatus().setNumberOfRetries(retryNumber);
    this.datalake.getDatalakeCurrentOperationStatus().setHasFailed(false);
    datalakeService.getDatabaseService().update(this.datalake);
    datalakeService.getKafkaService().sendRetryOperationSynchronously(stagePrefix(),
      this.datalake.getName(), nextStageToBeExecuted, retryNumber.toString());
  }

  /**
   * Moves to the successor of stageName without running stageName itself.
   */
  public void skipStage(String stageName) throws Exception {
    addNextStage(getFollowingStageOf(stageName));
  }

  /**
   * The datalake owner's credential that the stages act with.
   */
  protected Credential getCredential() {
    return datalakeService.getCredentialsInternalApiClient().get(datalake.getUserOwnerId(), datalake.getCredentialsName());
  }

  abstract public Integer numberOfStages();

  abstract public String firstStageSuffix();

  /**
   * Prefix sent with every stage message from addNextStage and retryStage.
   */
  abstract public String stagePrefix();
}
