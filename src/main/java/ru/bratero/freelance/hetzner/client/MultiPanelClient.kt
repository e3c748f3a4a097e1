/*
 * Spreads client writes from one main panel to a list of replica panels, while reads go only to
 * the main panel. Each write runs on the main panel first, so if it throws, no replica is touched.
 * The write then repeats on every replica, in list order. A replica failure, any Throwable
 * included, is logged and swallowed, so replicas can fall out of step with the main panel.
 */
package ru.bratero.freelance.hetzner.client

import org.slf4j.LoggerFactory
import ru.bratero.freelance.hetzner.dto.panel.Client

class MultiPanelClient(
    private val mainClient: PanelClient,
    private val clientReplicas: List<PanelClient>
) {

    private val logger = LoggerFactory.getLogger(MultiPanelClient::class.java)

    fun findClient(email: String): Client? = mainClient.findClient(email)

    /**
     * The main panel's Client is the result, and replica results are discarded; the success log is
     * written once per replica that accepts the client.
     */
    fun createClient(email: String, password: String): Client =
        mainClient.createClient(email, password).also {
            clientReplicas.forEach { replicaClient ->
                try {
                    replicaClient.createClient(email, password)
                    logger.info("New client added: $email")
                } catch (e: Throwable) {
                    logger.error("Cannot create client $email on replica ${replicaClient.backendUrl}", e)
                }
            }
        }

    /**
     * The increment goes to the replicas only after the main call returns without throwing.
     */
    fun increaseClientBalance(clientId: Int, increment: Number) {
        mainClient.increaseClientBalance(clientId, increment)

        clientReplicas.forEach { replicaClient ->
            try {
                replicaClient.increaseClientBalance(clientId, increment)
            } catch (e: Throwable) {
                logger.error("Cannot increase client (id = $clientId) balance on replica ${replicaClient.backendUrl}", e)
            }
        }
    }

    fun getClients(): Sequence<Client> = mainClient.getClients()

}
