/*
 * Shares one single-thread executor, so tasks given to threadExecute run one at a time, in the
 * order they are submitted.
 */
package com.dallelor.smartwear.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private val executor: ExecutorService = Executors.newSingleThreadExecutor()
fun getExecutor() = executor

fun threadExecute(t:() -> Unit) = executor.execute(t)
