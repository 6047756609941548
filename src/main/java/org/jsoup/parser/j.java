/*
 * Builds an XML tree, which keeps whatever nesting the tags state. Setup pushes the Document as
 * the stack's bottom and sets XML output syntax. a(Token) sends each token kind to an insert
 * method that appends a node to the current top of stack. Start tags push their element unless
 * they are self-closing. End tags pop back to the nearest open element with the same name.
 */
package org.jsoup.parser;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.k;

public final class j extends i {
    @Override
    final d a() {
        return d.b;
    }

    @Override
    protected final void b(String input, String baseUri, ParseErrorList errors, d settings) {
        super.b(input, baseUri, errors, settings);
        // The Document sits at the bottom so that w() has a parent for top-level nodes.
        f_3.add(e_3);
        e_3.c().a(Document.OutputSettings.Syntax.xml);
    }

    @Override
    protected final boolean a(Token token) {
        switch (token.a) {
            case StartTag:
                a(token.f());
                break;
            case EndTag:
                a(token.h());
                break;
            case Comment:
                a(token.j());
                break;
            case Character:
                a(token.l());
                break;
            case Doctype:
                a(token.d());
                break;
            case EOF:
                break;
            default:
                org.jsoup.a.d.b("Unexpected token type: " + token.a);
        }

        // Returns true for every token type it handles.
        return true;
    }

    private void a(org.jsoup.nodes.i node) {
        w().a(node);
    }

    private org.jsoup.nodes.g a(Token.f startTag) {
        f tag = f.a(startTag.q(), j_3);
        org.jsoup.nodes.g el = new org.jsoup.nodes.g(tag, g, j_3.a(startTag.e));
        a(el);
        // A self-closing element is appended but not pushed, so the content that follows goes to
        // its parent.
        if (startTag.s()) {
            d_3.b();
            if (!tag.f()) {
                tag.i();
            }
        } else {
            f_3.add(el);
        }

        return el;
    }

    private void a(Token.b_2 commentToken) {
        org.jsoup.nodes.d comment = new org.jsoup.nodes.d(commentToken.n(), g);
        org.jsoup.nodes.i insert = comment;
        // Only a comment with flag c whose data begins with "!" or "?" becomes a declaration; all
        // other comments are inserted as they are.
        if (commentToken.c) {
            String data = comment.b();
            if (data.length() > 1 && (data.startsWith("!") || data.startsWith("?"))) {
                // The first and last characters are removed, and the rest is parsed as a tag. For
                // example, "?xml version="1.0"?" becomes <xml version="1.0">. The element's name
                // and attributes are copied onto the k node, whose boolean records a leading "!".
                String declaration = data.substring(1, data.length() - 1);
                org.jsoup.nodes.g el = org.jsoup.a_2.a("<" + declaration + ">", g, e.b()).a(0);
                k declarationNode = new k(j_3.a(el.g()), comment.v(), data.startsWith("!"));
                declarationNode.u().a(el.u());
                insert = declarationNode;

            }
        }
        a(insert);
    }

    private void a(Token.a_2 characterToken) {
        org.jsoup.nodes.j node = new org.jsoup.nodes.j(characterToken.n(), g);
        a(node);
    }

    private void a(Token.c doctypeToken) {
        org.jsoup.nodes.f doctypeNode = new org.jsoup.nodes.f(j_3.a(doctypeToken.n()), doctypeToken.o(), doctypeToken.p(), g);
        a(doctypeNode);
    }

    private void a(Token.e endTag) {
        String elName = endTag.q();
        org.jsoup.nodes.g firstFound = null;

        // Search from the top for the nearest open element whose name matches.
        for (int pos = f_3.size() -1; pos >= 0; pos--) {
            org.jsoup.nodes.g next = f_3.get(pos);
            if (next.a().equals(elName)) {
                firstFound = next;
                break;
            }
        }
        // An end tag with no match leaves the stack untouched.
        if (firstFound == null)
            return; // not found, skip

        // Pop everything above the match and the match itself. With [doc, a, b, c] and </b>, the
        // stack becomes [doc, a].
        for (int pos = f_3.size() -1; pos >= 0; pos--) {
            org.jsoup.nodes.g next = f_3.get(pos);
            f_3.remove(pos);
            if (next == firstFound)
                break;
        }
    }
}
