package com.renrovel.anytimetelemedicine;

/**
 * Empty marker class with no members.
 */
public class DataBindingTriggerClass {
}
