package app.ads.interstitial

/** One question of the second splash and the answer typed after it. */
class QAModel {
    var question: String = ""
    var answer: String = ""
}
