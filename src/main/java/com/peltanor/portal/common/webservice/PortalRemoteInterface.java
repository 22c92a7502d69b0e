package com.peltanor.portal.common.webservice;

/**
 * Base of the interfaces that the portal serves to remote clients. Its methods are called with the
 * session of a logged-in user unless they are marked {@link Anonymous}.
 */
public interface PortalRemoteInterface {
}
