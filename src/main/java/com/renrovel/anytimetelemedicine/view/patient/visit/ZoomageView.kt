/*
 * Exposes the zoomage library's ZoomageView under this package's name.
 */
package com.renrovel.anytimetelemedicine.view.patient.visit

typealias ZoomageView = com.jsibbold.zoomage.ZoomageView
