package com.aldelix.trainer.controller.engines;

import java.io.Serializable;

/**
 * A place where a cloud provider runs machines (an Amazon region, an Azure region). Accounts are grouped by it and
 * engine assignment rules name it. Implementations compare by value and describe themselves in toString().
 */
public interface CloudDatacenter extends Serializable
{
}
