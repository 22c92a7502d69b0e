package com.aldelix.trainer.controller.engines.amazon;

import com.dalvinia.cloud.abstraction.Ec2Operations;

/**
 * Receives the outcome of looking up the load engine security group of an account.
 */
interface LoadEngineSecurityGroupHandler
{
	/**
	 * The group exists.
	 */
	void securityGroupFound(Ec2Operations ec2Ops, Ec2Operations.SecurityGroupInfo group);

	/**
	 * The group does not exist yet.
	 */
	void noSecurityGroupFound(Ec2Operations ec2Ops);

	/**
	 * The lookup failed.
	 */
	void onError(Exception exception);
}
