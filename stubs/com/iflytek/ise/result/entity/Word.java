/*
 * Replacement for the iFlytek evaluation result classes (no registry serves them): a chapter
 * result with its sentences and their words, as XmlResultParser reads them.
 */
package com.iflytek.ise.result.entity;

public class Word {
    public String content = "";
    public float total_score;
}
