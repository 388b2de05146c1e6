/*
 * Captures the generic HashMap<String, String> type so that it survives erasure for
 * reflection-based parsing.
 */
package com.renrovel.anytimetelemedicine.view

import com.google.common.reflect.TypeToken
import java.util.HashMap

class StringMapTypeToken : TypeToken<HashMap<String, String>>()
