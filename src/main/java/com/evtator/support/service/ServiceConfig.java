package com.evtator.support.service;

/**
 * The configuration a host hands to a {@link StaticService} when it opens or restarts it. The
 * service reads from it what its own kind of configuration holds.
 */
public interface ServiceConfig {
}
