/*
 * Replacement for the iFlytek evaluation result classes (no registry serves them): a chapter
 * result with its sentences and their words, as XmlResultParser reads them.
 */
package com.iflytek.ise.result.entity;

import java.util.ArrayList;

public class Sentence {
    public String content = "";
    public ArrayList<Word> words = new ArrayList<Word>();
}
