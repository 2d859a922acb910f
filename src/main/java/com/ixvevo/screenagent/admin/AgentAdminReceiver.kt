package com.ixvevo.screenagent.admin

import android.app.admin.DeviceAdminReceiver

/** The device admin component: `dpm set-device-owner com.ixvevo.screenagent/.admin.AgentAdminReceiver`. */
class AgentAdminReceiver : DeviceAdminReceiver()
