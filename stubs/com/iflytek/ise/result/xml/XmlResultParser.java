/*
 * Replacement for the iFlytek evaluation result parser (no registry serves it). It reads the
 * service's XML result, for sentence and word evaluations alike: the read_chapter's text, score,
 * except_info and is_rejected, then each sentence with its words, sil and fil entries kept.
 */
package com.iflytek.ise.result.xml;

import android.util.Xml;

import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class XmlResultParser {

    /**
     * Returns null when the text is not a readable result.
     */
    public Result parse(String xml) {
        Result result = new Result();
        Sentence sentence = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("read_chapter")) {
                    result.content = attribute(parser, "content");
                    result.total_score = score(parser);
                    result.except_info = attribute(parser, "except_info");
                    result.is_rejected = Boolean.parseBoolean(attribute(parser, "is_rejected"));
                } else if (tag.equals("sentence")) {
                    sentence = new Sentence();
                    sentence.content = attribute(parser, "content");
                    result.sentences.add(sentence);
                } else if (tag.equals("word") && sentence != null) {
                    Word word = new Word();
                    word.content = attribute(parser, "content");
                    word.total_score = score(parser);
                    sentence.words.add(word);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
        return result;
    }

    private static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    private static float score(XmlPullParser parser) {
        String value = attribute(parser, "total_score");
        return value.length() == 0 ? 0 : Float.parseFloat(value);
    }
}
