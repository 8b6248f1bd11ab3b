/*
 * These tests check ProxyManager: which service config is kept across registrations, how
 * annotation parsers are added, and which services it creates or refuses.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.ApiEnv
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.adapter.Area
import com.heytap.nearx.cloudconfig.adapter.CloudService
import com.heytap.nearx.cloudconfig.adapter.ConfigParser
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.converter.ApiEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Method
import java.lang.reflect.Type

@RunWith(RobolectricTestRunner::class)
class ProxyManagerTest {
    /**
     * A marker annotation for A's parameter, which the test parser is asked about.
     */
    annotation class Mark

    interface A { fun count(@Mark x: Int): Int? }

    interface B

    /**
     * Interface whose proxy can be created although its methods throw when called: one returns
     * nothing, one returns a bare type variable.
     */
    interface Bad {
        fun none()
        fun <T> any(): T
    }

    private val cc = CloudConfig(RuntimeEnvironment.getApplication(), "1", Area.CN, ApiEnv.TEST)
    private val pm = cc.proxyManager

    /**
     * Gives the same code with version 7 for any service.
     */
    private fun parser(code: String) = object : ConfigParser {
        override fun getServiceConfig(service: Class<*>) = code to 7
    }

    @Test
    fun registrationKeepsTheFirstAndRefusesBadServices() {
        // An empty code is refused for B, so B stays unregistered.
        assertThrows(IllegalArgumentException::class.java) { pm.registerParsers(parser(""), ApiEnv.TEST, cc.logger, B::class.java) }
        pm.registerParsers(parser("p"), ApiEnv.TEST, cc.logger, A::class.java)
        pm.registerService(A::class.java, "r", 2)
        pm.registerService(A::class.java, "s", 3)
        // The parser's ("p", 7) is replaced by the first registerService, and the second
        // registerService leaves that result alone.
        assertEquals("r" to 2, pm.getServiceConfig(A::class.java))
        // An unregistered service falls back to its simple name with version 1.
        assertEquals("B" to 1, pm.getServiceConfig(B::class.java))

        var asked = 0
        val mark = object : AnnotationParser {
            override fun supports(annotation: Annotation) = false.also { asked++ }
            override fun <H> parseParamHandler(cloudConfig: CloudConfig, method: Method, index: Int, type: Type,
                annotations: Array<Annotation>, annotation: Annotation): ParamHandler<H>? = null
        }
        pm.addAnnotationParser(mark)
        // Adding the same parser twice keeps it once, so it is asked once about the one parameter.
        pm.addAnnotationParser(mark)
        // No parser supports Mark, so the only parameter gets a null handler.
        assertEquals(listOf(null), MethodParams.parse(cc, A::class.java.methods[0]).paramHandlers())
        assertEquals(1, asked)

        val env = pm.createService(CloudService::class.java)
        assertTrue(env is ApiEnvironment)
        // The CloudService proxy is an ApiEnvironment and is cached, so the same instance comes
        // back.
        assertSame(env, pm.createService(CloudService::class.java))
        val bad = pm.createService(Bad::class.java)
        assertThrows(IllegalArgumentException::class.java) { bad.none() }
        assertThrows(IllegalArgumentException::class.java) { bad.any<String>() }
        // A class that is not an interface is refused at creation.
        assertThrows(IllegalArgumentException::class.java) { pm.createService(String::class.java) }
    }
}
