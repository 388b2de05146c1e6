/*
 * Empty class with no members or constructor parameters.
 */
package com.renrovel.anytimetelemedicine.util

class InitVideoModeEvent
