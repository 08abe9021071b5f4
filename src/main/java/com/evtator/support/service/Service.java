package com.evtator.support.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Service interface for Distributors (A.K.A. CMS services). Some default
 * behavior can be changed by using annotations at interface or method level.
 * 
 */
public interface Service {
	
    /**
	 * Indicator for an {@link Service} interface.
	 */
	public @interface ServiceInterface {
	}

    
    /**
     * Possible service accessors.
     */
    public enum ServiceAccessor {
        /**
         * Constant names are what annotation values such as ExecutionRange.access refer to, so
         * renaming one breaks every annotation that uses it.
         */
        SYSTEM,
        SATELLITE,
        CLIENT;
        
        /**
         * Static, so there is one key for the whole enum rather than one per accessor.
         * ExecutionRange.access lists constants of this enum.
         */
        public static String key() {
            return "sa";
        }
    }

	/**
     * Service execution policy.
	 */
    @Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
    public @interface ExecutionPolicy {
		/**
		 * Execute directly. Default: false.
		 */
        boolean executeDirect() default false;

		/**
		 * Execute on local server. Default: false.
		 */
        boolean executeLocal() default false;
        
        /**
         * Check if this method can be executed only on available services.
         * Default: true.
         */
        boolean checkAvailablility() default true;

		/**
		 * Check availability of the services this service depends on. Default: false.
		 */
        boolean checkDependsAvailablility() default false;
        
		/**
		 * Check the foreign services used in this service. Default: false.
		 */
        boolean checkForeignDepends() default false;

        /**
         * Check if this method can be accessed only limited by number. Default: true.
         */
        boolean checkAccessCount() default true;
        
		/**
		 * Check if session is timeout. Default: true.
		 */
        boolean checkSessionTimeout() default true;
    }

    /**
     * Indicates whether a <code>Distributor</code> is used local only and the possible services accessors.
     */
    @Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface ExecutionRange {

		/**
		 * Is a service local only.
		 * @return True or false
		 */
        boolean isLocalOnly() default false;

		/**
		 * Accessors that the service has.
		 * @return Service accessors
		 */
        ServiceAccessor[] access() default {};
	}
	
	/*
	 * hashCode and equals are used for comparison of services.
	 */
	
    /**
     * Placeholder for service implementation. See also {@link #hashCode()}.
     * 
     * @param obj obj
     * @return boolean
	 */
    @Override
	@ExecutionPolicy(checkAvailablility = false, checkDependsAvailablility = false, checkForeignDepends = false, checkAccessCount = false)
	public boolean equals(Object obj);
	
	/**
	 * Placeholder for service implementation.
     * 
     * @return int
	 */
    @Override
	@ExecutionPolicy(checkAvailablility = false, checkDependsAvailablility = false, checkForeignDepends = false, checkAccessCount = false)
	public int hashCode();
}
