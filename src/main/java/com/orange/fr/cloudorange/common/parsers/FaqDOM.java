/*
 * Holder classes for one FAQ entry read from XML. Every nested class wraps a single __content
 * string holding one element's text, and faq gathers one field of each such type, named the same
 * as its type. There are no lists or constructors, so every field starts null, and an element
 * absent from the input leaves its field null.
 */
package com.orange.fr.cloudorange.common.parsers;

@SuppressWarnings({"javadoc", "all"})
public class FaqDOM {
	// Each wrapper keeps the text as a raw string; dates and flags such as Date_Creation or
	// Is_English_Text are not converted to typed values here.
	public static class Is_English_Text {
		public String __content;
	}
	public static class ID_FAQ_English {
		public String __content;
	}
	public static class Echat_Akio_Competence {
		public String __content;
	}
	public static class Echat_Akio_Tempo {
		public String __content;
	}
	public static class URL_FORUM {
		public String __content;
	}
	public static class INTITULE_FORUM {
		public String __content;
	}
	public static class ID_FORUM {
		public String __content;
	}
	public static class eChat {
		public String __content;
	}
	public static class Url_Redirection {
		public String __content;
	}
	public static class avis {
		public String __content;
	}
	public static class Acronyme {
		public String __content;
	}
	public static class Liens_Externes {
		public String __content;
	}
	public static class Mots_Clefs {
		public String __content;
	}
	public static class OS {
		public String __content;
	}
	public static class Moteur_Web {
		public String __content;
	}
	public static class PDF_URL {
		public String __content;
	}
	public static class Date_Generation {
		public String __content;
	}
	public static class Etat {
		public String __content;
	}
	public static class Titre_Url {
		public String __content;
	}
	public static class Debutant {
		public String __content;
	}
	public static class Titre_Page {
		public String __content;
	}
	public static class Titre_Canonique {
		public String __content;
	}
	public static class Resume {
		public String __content;
	}
	public static class Contenu_Faq {
		public String __content;
	}
	public static class Chapeau_Faq {
		public String __content;
	}
	public static class Date_Modification {
		public String __content;
	}
	public static class Date_Creation {
		public String __content;
	}
	public static class ID_FAQ {
		public String __content;
	}
	public static class Titre {
		public String __content;
	}
	// The model holds at most one value per element. Callers must null-check both the wrapper and
	// its __content before reading any text.
	public static class faq {
		public ID_FAQ ID_FAQ;
		public Titre Titre;
		public Date_Creation Date_Creation;
		public Date_Modification Date_Modification;
		public Chapeau_Faq Chapeau_Faq;
		public Contenu_Faq Contenu_Faq;
		public Resume Resume;
		public Titre_Canonique Titre_Canonique;
		public Titre_Page Titre_Page;
		public Debutant Debutant;
		public Titre_Url Titre_Url;
		public Etat Etat;
		public Date_Generation Date_Generation;
		public PDF_URL PDF_URL;
		public Moteur_Web Moteur_Web;
		public OS OS;
		public Mots_Clefs Mots_Clefs;
		public Liens_Externes Liens_Externes;
		public Acronyme Acronyme;
		public avis avis;
		public Url_Redirection Url_Redirection;
		public eChat eChat;
		public ID_FORUM ID_FORUM;
		public INTITULE_FORUM INTITULE_FORUM;
		public URL_FORUM URL_FORUM;
		public Echat_Akio_Tempo Echat_Akio_Tempo;
		public Echat_Akio_Competence Echat_Akio_Competence;
		public Is_English_Text Is_English_Text;
		public ID_FAQ_English ID_FAQ_English;
	}
}
