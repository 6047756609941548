/*
 * Builds a document tree by pulling tokens from a tokeniser and feeding them to a subclass. b(...)
 * creates the Document, the character reader a_2, the tokeniser h over that reader, the
 * open-element stack f_3 and the error list. a(...) runs b(...), then the token loop, then returns
 * the document. Subclasses implement a(Token) to place each token in the tree. They read the
 * current parent through w().
 */
package org.jsoup.parser;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

abstract class i {
    a_2 c_3;
    h d_3;
    protected Document e_3;
    /**
     * Stack of open elements, innermost last; w() reads its top and subclasses push and pop it.
     */
    protected ArrayList<org.jsoup.nodes.g> f_3;
    protected String g;
    protected Token h;
    protected d j_3;
    protected ParseErrorList i;

    /**
     * Start-tag and end-tag tokens kept for reuse by l, a(String, attrs) and m, so building a tag
     * does not allocate a new token each time.
     */
    private Token.f a = new Token.f();
    private Token.e b = new Token.e();

    protected void b(String input, String baseUri, ParseErrorList errors, d settings) {
        org.jsoup.a.d.a((Object) input, "String input must not be null");
        org.jsoup.a.d.a((Object) baseUri, "BaseURI must not be null");

        e_3 = new Document(baseUri);
        this.j_3 = settings;
        c_3 = new a_2(input);
        i = errors;
        d_3 = new h(c_3, errors);
        f_3 = new ArrayList<org.jsoup.nodes.g>(32);
        g = baseUri;
    }

    Document a(String input, String baseUri, ParseErrorList errors, d settings) {
        b(input, baseUri, errors, settings);
        b();
        return e_3;
    }

    private void b() {
        while (true) {
            Token token = d_3.a();
            a(token);
            // b() is called on each token once a(Token) has returned.
            token.b();

            // The check comes after processing, so the subclass does receive the EOF token before
            // the loop stops.
            if (token.a == Token.TokenType.EOF)
                break;
        }
    }

    protected abstract boolean a(Token token);

    // the pending token is reused unless it is the one currently being processed
    protected final boolean l(String startTagName) {
        if (h == a)
            return a(new Token.f().a(startTagName));
        return a(a.n().a(startTagName));
    }

    public boolean a(String startTagName, org.jsoup.nodes.b_2 attrs) {
        if (h == a)
            return a(new Token.f().a(startTagName, attrs));
        // The reused token has n() called before it is filled, in the same way as in l and m.
        a.n();
        a.a(startTagName, attrs);
        return a(a);
    }

    protected final boolean m(String endTagName) {
        if (h == b)
            return a(new Token.e().a(endTagName));
        return a(b.n().a(endTagName));
    }

    abstract d a();

    protected final org.jsoup.nodes.g w() {
        int size = f_3.size();
        // An empty stack yields null rather than an exception.
        return size > 0 ? f_3.get(size-1) : null;
    }
}
