package org.alredex.vpn.plus

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlusFleetEnrollmentPolicyTest {
    private val id = "123e4567-e89b-42d3-a456-426614174000"
    private val ticket = "a".repeat(40)

    private fun fails(block: () -> Unit) =
        assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)

    @Test
    fun ticketsAndOrigins() {
        val p = PlusFleetEnrollmentPolicy
        assertTrue(p.validTicket("Ab0_-".repeat(8)))
        assertTrue(p.validTicket("x".repeat(128)))
        assertFalse(p.validTicket("x".repeat(39)))
        assertFalse(p.validTicket("x".repeat(129)))
        assertFalse(p.validTicket("x".repeat(39) + "="))

        assertTrue(p.validOrigin("https://fleet.example"))
        assertTrue(p.validOrigin("https://fleet.example:443/fleet-health"))
        assertFalse(p.validOrigin("https://other.example/fleet-health"))
        assertFalse(p.validOrigin("https://fleet.example:8443"))
        assertFalse(p.validOrigin("http://fleet.example"))
        assertFalse(p.validOrigin("https://localhost"))
        assertFalse(p.validOrigin("https://127.0.0.1"))
        assertFalse(p.validOrigin("https://u:p@fleet.example"))
        assertFalse(p.validOrigin("https://fleet.example?a=1"))
        assertFalse(p.validOrigin("https://fleet.example#f"))
        assertFalse(p.validOrigin("http://127.0.0.1:18791"))
        assertTrue(p.validOrigin("http://127.0.0.1:18791", localQa = true))
        assertFalse(p.validOrigin("http://127.0.0.1:18791/x", localQa = true))
    }

    @Test
    fun enrollmentPayloadAndAck() {
        val p = PlusFleetEnrollmentPolicy
        val secret = p.newSecret()
        assertTrue(Regex("[A-Za-z0-9_-]{64}").matches(secret))
        // Two calls give different secrets, so newSecret does not return a fixed value.
        assertNotEquals(secret, p.newSecret())

        val body = JSONObject(p.payload(id, ticket, secret))
        assertEquals(setOf("installation_id", "invitation", "client_secret"), body.keys().asSequence().toSet())
        assertEquals(id, body.getString("installation_id"))
        assertEquals(ticket, body.getString("invitation"))
        assertEquals(secret, body.getString("client_secret"))
        // A client secret is accepted from 43 to 128 characters, while 42 and 129 throw.
        p.payload(id, ticket, "s".repeat(43))
        p.payload(id, ticket, "s".repeat(128))
        fails { p.payload(id, ticket, "s".repeat(42)) }
        fails { p.payload(id, ticket, "s".repeat(129)) }
        fails { p.payload(id, "short", secret) }
        fails { p.payload("not-a-uuid", ticket, secret) }
        // Dashes alone are not enough: an installation id also needs the group lengths of a UUID.
        fails { p.payload("1-2-3-4-5", ticket, secret) }

        // An ack counts only when enrolled is explicitly true and the id matches; a missing flag
        // or text that is not JSON gives false rather than an exception.
        assertTrue(p.validAck("""{"enrolled":true,"installation_id":"$id"}""", id))
        assertFalse(p.validAck("""{"enrolled":false,"installation_id":"$id"}""", id))
        assertFalse(p.validAck("""{"installation_id":"$id"}""", id))
        assertFalse(p.validAck("""{"enrolled":true,"installation_id":"other"}""", id))
        assertFalse(p.validAck("enrolled", id))
    }
}
