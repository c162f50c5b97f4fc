package com.miverel.pti.algofall2022;

/** Algo fall 2022 listener interface */
public interface AlgoFall2022Listener {
    /**
     * Called once per detected fall, after which the detector resets.
     */
    void onAlgoFall2022Detected();
    /**
     * One log line per sample processed after warm-up.
     */
    void onAlgoFall2022Log(String logMsg);
}
