package com.aldelix.trainer.server;

/**
 * Windows Vista and later (Windows version 6 and up). It offers everything the XP system does;
 * other parts of the program check for it where newer Windows versions behave differently.
 */
public class VistaSystem extends XPSystem
{
	VistaSystem()
	{
	}
}
