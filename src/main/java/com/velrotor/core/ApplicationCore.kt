package com.velrotor.core

/**
 * Negative values keep these size markers distinct from any real non-negative width or height.
 */
const val FILLCONTAINER = -1
const val WRAPCONTENT = -2
