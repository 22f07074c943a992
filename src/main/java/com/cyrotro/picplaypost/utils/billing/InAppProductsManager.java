package com.cyrotro.picplaypost.utils.billing;

/**
 * Left from the former purchase screen; billing now goes through BillingManager and
 * BillingViewModel. PPPBaseActivity only declares a field of this type.
 */
@Deprecated
public class InAppProductsManager {
}
