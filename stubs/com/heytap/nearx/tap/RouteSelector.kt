// Stand-in for the client fork's route choice: a selection is the routes one attempt may use.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Route

class RouteSelector {
    class Selection(val all: List<Route>)
}
