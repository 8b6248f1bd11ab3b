// Stand-in for the network stack's HTTP component key; the registered component gives the device fields.
package com.heytap.common.interfaces

import com.heytap.common.iinterface.IDevice

interface HttpComponent : IDevice
