package com.heytap.nearx.cloudconfig.converter

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.CloudService

/** What a CloudService type is given: the controller and its logger. */
class ApiEnvironment(val cloudConfig: CloudConfig, val logger: Logger) : CloudService
