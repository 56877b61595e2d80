/*
 * Replacement for the iFlytek evaluation result classes (no registry serves them): a chapter
 * result with its sentences and their words, as XmlResultParser reads them.
 */
package com.iflytek.ise.result;

import com.iflytek.ise.result.entity.Sentence;

import java.util.ArrayList;

public class Result {
    public String content = "";
    public float total_score;
    public String except_info = "";
    public boolean is_rejected;
    public ArrayList<Sentence> sentences = new ArrayList<Sentence>();
}
