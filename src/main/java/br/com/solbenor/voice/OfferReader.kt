package br.com.solbenor.voice

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import br.com.solbenor.core.CostModel
import br.com.solbenor.core.Offer
import br.com.solbenor.core.OfferParser
import br.com.solbenor.data.Prefs

/**
 * Leitor de ofertas: lê os textos da janela dos apps de motorista (res/xml/offer_reader.xml),
 * julga a oferta pelo perfil do carro salvo, conta no dia e fala o veredito uma vez por oferta.
 */
class OfferReader : AccessibilityService() {

    private var last: Offer? = null

    override fun onServiceConnected() {
        Copilot.init(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        val root = rootInActiveWindow ?: return
        val texts = mutableListOf<String>()
        collect(root, texts)
        val app = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        val offer = OfferParser.parse(app, texts) ?: return
        if (offer == last) return
        last = offer
        val verdict = CostModel.evaluate(offer, Prefs.car(this))
        Prefs.recordOffer(this, offer, verdict)
        Copilot.say(CostModel.speech(offer, verdict), this)
    }

    /** Textos dos nós na ordem da tela: o nó antes dos filhos, de cima para baixo. */
    private fun collect(node: AccessibilityNodeInfo, out: MutableList<String>) {
        node.text?.let { out.add(it.toString()) }
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(it, out) }
    }

    override fun onInterrupt() {}
}
