package uk.ac.alnerio.daro.core.manifest;

import android.content.res.Resources;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.ac.alnerio.daro.core.data.CacheManager;
import uk.ac.alnerio.daro.core.manifest.dtd.DTD_DAROXML_10;

/**
 * DARO manifest document
 * 
 * parse and verify are the main methods for parsing and verifying the content. The parse method takes as extra argument the text to parse. The verify method checks the current element graph against the dtd.
 * 
 */
public class DAROXMLDocument 
{
	public static class InvalidXMLException extends Exception
	{
		private static final long serialVersionUID = 5654934123946128558L;
		public InvalidXMLException() {}
		public InvalidXMLException(String message)
		{
			super(message);
		}
	}
	
	public static class InvalidDataStructureException extends Exception
	{
		private static final long serialVersionUID = -2427269767783919759L;
		public InvalidDataStructureException() {}
		public InvalidDataStructureException(String message)
		{
			super(message);
		}
	}
	
	/**
	 * 
	 * XMLPart represents part of an xml document. Parts of xml documents can be characters (e.g. miner elements and texts) 
	 * or elements (e.g. single elements that compose the structure of the DAROXML
	 *
	 */
	public static class XMLPart
	{
		public XMLElement parent = null; //parent
		public String raw = null; //raw data
		public XMLPart(XMLElement parent, int length)
		{
			this.parent = parent; 
		}
		public XMLPart(XMLElement parent, String raw)
		{
			this.parent = parent; this.raw = raw;
		}
	}
	
	/**
	 * An XMLElement is a non character element of an xml document. It consists of attributes and other xml elements (inner xml)
	 *
	 */
	public static class XMLElement extends XMLPart
	{
		/**
		 * Attribute represents the attributes of the xml elements e.g. name value pair
		 * Its type has to implement AttributeType for supporting special data types
		 *
		 */
		public static class Attribute
		{
			public static interface AttributeType
			{
				public Object getValue();
				public String toString();
			}
			
			public static abstract class State implements AttributeType
			{
				protected long[] state = null;
				protected State(){}
				public Object getValue() {return state;}
			}
			public static abstract class Vec3F implements AttributeType
			{
				public final float f[] = new float[3];
				protected Vec3F(){}
				public Object getValue() {return f;}
			}	
			public static abstract class Matrix33F implements AttributeType
			{
				public final float f[] = new float[9];
				protected Matrix33F(){}
				public Object getValue() {return f;}
			}	
			public static abstract class Matrix34F implements AttributeType
			{
				public final float f[] = new float[12];
				protected Matrix34F(){}
				public Object getValue() {return f;}
			}
			
			public static class Text implements AttributeType
			{
				String s;
				public Text(Object o)
				{
					// The object must be a String; anything else throws ClassCastException.
					this((String)o);
				}
				
				public Text(String s_)
				{
					s = s_;					
				}
				
				public String toString()
				{
					return s;
				}
				
				public Object getValue()
				{
					return s;
				}
			}
			
			public static class Reference extends Text
			{
				public Reference(Object o)
				{
					super(o);
				}
				
				public Reference(String s)
				{
					super(s);
				}
			}
			
			public static class URI extends Text
			{
				public URI(Object o)
				{
					super(o);
				}
				
				public URI(String s)
				{
					super(s);
				}
			}
			
			/**
			 * This attribute type represents integer values
			 * 
			 * 
			 */
			public static class Int implements AttributeType
			{
				Integer i;
				public Int(Object o)
				{
					i = (Integer)o;
				}
				
				/**
				 * Text that is not an integer throws NumberFormatException.
				 */
				public Int(String s) throws NumberFormatException
				{
					i = Integer.parseInt(s);
				}
				
				public String toString()
				{
					return i.toString();
				}

				public Object getValue()
				{
					return i;
				}
			}
			
			/**
			 * this attribute type represents floating point numbers
			 * 
			 * 
			 */
			public static class Flt implements AttributeType
			{
				Float f;
				public Flt(Object o)
				{
					f = (Float)o;
				}
				
				public Flt(String s) throws NumberFormatException
				{
					f = Float.parseFloat(s);
				}
				
				public String toString()
				{
					return Float.toString(f);
				}

				public Object getValue()
				{
					return f;
				}
			}
			
			/**
			 * This attribute type represents boolean values
			 *
			 */
			public static class Bool implements AttributeType
			{
				Boolean b;
				public Bool(Object o)
				{
					b = (Boolean)o;
				}
				
				public Bool(String s)
				{
					// Any value other than "true" in any letter case, including null, becomes
					// false.
					b = "true".equalsIgnoreCase(s);
				}
				
				public String toString()
				{
					return b.toString();
				}

				public Object getValue()
				{
					return b;
				}
			}
			
			/**
			 * This class represents all errors occurred when parsing or verifying the attributes of an element
			 *
			 */
			public static class Error extends XMLError
			{
				public String name; //attribute name
				public Error(String name, String description)
				{
					this.name = name;
					this.description = description;
				}
				@Override
				public boolean equals(Object o)
				{
					// Errors are equal by attribute name alone, so a set keeps one error per
					// attribute.
					if (!(o instanceof Error))return false;
					Error e = (Error)o;
					if (this.name != null && this.name.equals(e.name)) return true;
					return false;
				}
				@Override
				public int hashCode()
				{
					return name.hashCode();
				}
			}

			public Attribute(String name, Class<?> type, String default_value) throws InvalidClassException
			{
				// The type must implement AttributeType, so a bad type fails when the attribute is
				// defined.
				if (!AttributeType.class.isAssignableFrom(type))
					throw new InvalidClassException("type has to implement interface!");
				
				this.name = name;
				this.type = type;
				this.default_value = default_value;
			}
			
			public String name;
			public Class<?> type;
			public String default_value;
		}
		
		/**
		 * This class represents an allowed inner element of an element together with its multiplicity
		 *
		 */
		public static class Element
		{
			/**
			 * This class represents all errors occurred when parsing or verifying the inner xml of an element
			 *
			 */
			public static class Error extends XMLError
			{
				public Error(String description)
				{
					this.description = description;
				}
			}
			
			public Element(String name,int minMultiplicity,int maxMultiplicity)
			{
				this.name = name; this.minMultiplicity = minMultiplicity; this.maxMultiplicity = maxMultiplicity;
			}
			@Override
			public boolean equals(Object e)
			{
				// Equality and hash use only the name, so allowed_elements holds at most one
				// multiplicity rule per element name.
				if (!(e instanceof Element))return false;
				if (this.name != null && this.name.equals(((Element)e).name)) return true;
				return false;
			}
			@Override
			public int hashCode()
			{
				return name.hashCode();
			}

			public String name;//name of allowed element
			public int minMultiplicity;
			public int maxMultiplicity;
		}
		
		public Set<Element> allowed_elements = new HashSet<Element>();
		public List<XMLPart> elements = new ArrayList<XMLPart>();
		
		public Map<String, Attribute[]> allowed_attributes = new HashMap<String, Attribute[]>();
		public Map<String, String> attributes = new LinkedHashMap<String, String>();
		public String name;
		public int level = 0;
		
		public XMLElement(XMLElement parent, String name)
		{
			this(parent,0,name,null,null,null,null);
		}
		
		public XMLElement(XMLElement parent, int length, String name,
				Map<String, Attribute[]> allowed_attributes, Set<Element> allowed_elements,
				Map<String, String> attributes, List<XMLPart> elements) {
			super(parent, length);
			// A part without a parent is level 0, and each child is one deeper.
			if (parent != null)this.level = parent.level+1;
			this.name = name;
			// Given sets, maps and lists are shared, not copied. Attributes are the exception:
			// their entries are copied into this element's LinkedHashMap, which keeps insertion
			// order.
			if (allowed_elements != null)this.allowed_elements = allowed_elements;
			if (allowed_attributes != null)this.allowed_attributes = allowed_attributes;
			if (attributes != null)this.attributes.putAll(attributes);
			if (elements != null)this.elements = elements;
		}
		
		public Set<String> found_labels = new HashSet<String>();
	}
	
	/**
	 * DAROXMLDocument represents the document object graph of an xml manifest document. This structure allows easy access to the document and its components for
	 * further processing and analyzing.
	 * 
	 */
	public DAROXMLDocument(CacheManager cm, XMLErrorHandler eH, Resources mRes)
	{
		// Without a handler, the first reported error throws a RuntimeException and stops parsing
		// or verification. This fallback collects nothing, and its getErrors returns null.
		this.eH = (eH!=null)?eH:(new XMLErrorHandler() {

			@Override
			public void reportError(XMLPart x, XMLError error) {
				throw new RuntimeException(x + " | " + error.description);				
			}

			@Override
			public Map<XMLPart, List<XMLError>> getErrors() {		
				return null;
			}

			@Override
			public void clear() {}
		});
		
		this.cm = cm;
		this.mRes = mRes;
		
		// A new document starts from the first known DTD, with the doctype part between two
		// newline parts so it is written on its own line.
		mDTD = known_dtds[0];
		root = mDTD.build_document();
		root.elements.add(new XMLPart(root,"\n"));
		root.elements.add(mDTD.build_doctype());
		root.elements.add(new XMLPart(root,"\n"));
	}
	
	public void parse(String raw) throws InvalidXMLException, IOException
	{
		// Errors and the offset table are reset before each parse. With null text the document
		// becomes the DTD's bare document, without the doctype parts the constructor adds.
		this.raw = raw;
		eH.clear();
		composition.clear();
		if (this.raw != null)
		{
			// Every known DTD is tried, and the loop does not stop at a match, so the last DTD
			// that parses without InvalidXMLException sets root and mDTD. Any other exception
			// aborts and keeps only its message. root starts empty, so text that no DTD accepts
			// throws instead of leaving the previous graph in place.
			root = null;
			for (int i = 0; i < known_dtds.length; i++)
			{
				try
				{
					root = new XMLPullParser().parse(this.raw, known_dtds[i], eH, composition);
					mDTD = known_dtds[i];
				}
				catch (InvalidXMLException e){/*check if one of the other dtd matches*/}
				catch (Exception e)
				{
					throw new InvalidXMLException(e.getMessage());
				}
			}
			if (root == null)throw new InvalidXMLException("DOCTYPE not supported!!");
		}
		else
		{
			mDTD = known_dtds[0];
			root = mDTD.build_document();
		}
		// verify always runs after parse, so refs and the error list follow the new element graph.
		verify();
	}
	
	/**
	 * Create a new XMLElement of type el as an inner element to parent. Is this called with doConstructSubStructures=true 
	 * then ever sub-structure, if is required, is constructed automatically
	 * @throws Exception
	 */
	public XMLElement buildNewNode(XMLElement parent, XMLElement.Element el, boolean doConstructSubStructures) throws Exception
	{
		// getDeclaredMethod only sees methods declared on the DTD's own class. The parser uses
		// getMethod, so a build method inherited from a superclass is found when parsing but not
		// here.
		Method m = this.mDTD.getClass().getDeclaredMethod("build_"+el.name, XMLElement.class);
		XMLElement node = (XMLElement)m.invoke(this.mDTD, parent);
		// Newline parts keep the output one element per line: one before the first child and one
		// after each child.
		if (parent.elements.isEmpty())parent.elements.add(new XMLPart(parent, "\n"));//format the document
		parent.elements.add(node);
		parent.elements.add(new XMLPart(parent, "\n"));
		if (doConstructSubStructures)
		{
			try
			{
				// Required children are built recursively, minMultiplicity of each allowed
				// element. A failure in this step is only printed, so the node may come back with
				// fewer children than required.
				Iterator<XMLElement.Element> it = node.allowed_elements.iterator();
				while (it.hasNext())
				{
					XMLElement.Element next_el = it.next();
					for (int i = 0; i < next_el.minMultiplicity; i++)
						this.buildNewNode(node, next_el, true);
				}
			}
			catch (Exception e)
			{
				//should not happen
				e.printStackTrace();
			}
		}
		return node;
	}
	
	/**
	 * Creates a document from an existing element graph. The element graph is then verified according to the given dtd 
	 * for further processing
	 * @throws InvalidXMLException, IOException 
	 */
	public DAROXMLDocument (XMLElement root, XML_DTD dtd, CacheManager cm, XMLErrorHandler eH, Resources mRes) throws InvalidXMLException, IOException
	{
		this.root = root;
		this.mDTD = dtd;
		// This is the same fallback as the other constructor: errors throw instead of being
		// collected.
		this.eH = (eH!=null)?eH:(new XMLErrorHandler() {

			@Override
			public void reportError(XMLPart x, XMLError error) {
				throw new RuntimeException(x + " | " + error.description);				
			}

			@Override
			public Map<XMLPart, List<XMLError>> getErrors() {		
				return null;
			}

			@Override
			public void clear() {}
		});
		this.cm = cm;
		this.mRes = mRes;
		this.refs = new HashMap<String, UIElement>();
		
		verify();//parse structure again
	}
	
	/**
	 * Verifies the current document by letting the dtd parse the element graph
	 * @throws IOException 
	 * @throws InvalidXMLException 
	 */
	public void verify () throws IOException, InvalidXMLException
	{
		eH.clear();
		// Each verify starts with an empty reference map and a cleared error handler;
		// parse_document then walks the current graph.
		this.refs = new HashMap<String, UIElement>();
		mDTD.parse_document(root,this);
	}
	
	/**
	 * Write the document currently processed in this object to out
	 * @param out
	 * @throws IOException
	 * @throws InvalidXMLException
	 */
	public void write(OutputStream out) throws IOException, InvalidXMLException
	{
		PrintStream xout = new PrintStream(out);
		XMLWriter.write(xout,this);
		// PrintStream keeps write errors to itself; a failed write must reach the caller.
		if (xout.checkError())
			throw new IOException();
	}
	
	public static interface XMLErrorHandler
	{
		public void reportError(XMLPart x, XMLError error);
		public Map<XMLPart, List<XMLError>> getErrors();
		public void clear();
	}
	
	public static class XMLError
	{
		public String description;
	}
	
	/**
	 * Interface for XML document type definition. 
	 * Implementing an interface of this is required by the DAROXMLDocument for parse the data 
	 *
	 */
	public static interface XML_DTD
	{
		public XMLElement build_document();
		public XMLPart build_doctype();
		public void parse_document(XMLElement root, DAROXMLDocument doc) throws InvalidXMLException ,IOException; 
		public String parse_doctype(XMLPart doctype_root) throws InvalidXMLException;

	}
	

	private static class XMLPullParser
	{
		public XMLElement parse(final String raw, XML_DTD dtd, 	XMLErrorHandler eH, Map<XMLPart, TextArea[]> comp) throws XmlPullParserException, IOException, InvalidXMLException
		{
			this.raw = raw;
			// The -1 limit keeps trailing empty lines, so text ending in "\n" still gets a row
			// entry. rowStartOffset[i] is the offset where row i+1 starts; for "ab\ncd" it is {0,
			// 3, 6}. A parser position becomes an offset as rowStartOffset[line-1] + column.
			final String lines[] = this.raw.split("\n", -1);
			int offset = 0;
			rowStartOffset = new int[lines.length+1];
			rowStartOffset[0] = offset;
			for (int i = 1; i <= lines.length; i++)
			{
				offset += lines[i-1].length()+1;
				rowStartOffset[i] = offset;
			}
			XmlPullParser parser = new MXParser();
			// With namespaces off, getName returns the tag name including any prefix for the
			// build_ lookup.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);//no namespaces by default
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#xml-roundtrip" , true);
			parser.setInput(new StringReader(raw));
				
			XMLElement root = dtd.build_document();
			// old_pos starts at the parser's position before any token is read.
			old_pos = rowStartOffset[parser.getLineNumber()-1]+parser.getColumnNumber();
			try
			{
				parser.nextToken();
			}
			catch (EOFException e)
			{
				// Input without any token yields the bare document, with one span from 0 to the
				// end position.
				TextArea[] t = {new TextArea(0, rowStartOffset[parser.getLineNumber()-1]+parser.getColumnNumber())};
				comp.put(root, t);
				return root;
			}
			
			int cur_pos = rowStartOffset[parser.getLineNumber()-1]+parser.getColumnNumber();
			List<XMLPart> ws = new ArrayList<XMLPart>();
			// Leading whitespace parts are held back and added to root only once it is known
			// whether a DOCDECL follows.
			while (parser.getEventType() == XmlPullParser.IGNORABLE_WHITESPACE) //collect all ignorable whitespace at the beginning of the document
			{
				ws.add(new XMLPart(root, parser.getText()));
				parser.nextToken();
			}
			XMLPart lastPartFound = null;
			int lastEventType = 0;
			if (parser.getEventType() == XmlPullParser.DOCDECL) //double check, maybe its the dtd's doctype after xml declaration. If yes, then parse it. Otherwise proceed
			{
				root.elements.addAll(ws);
				lastEventType = parser.getEventType();
				// The doctype must be accepted by this DTD. If parse_doctype throws
				// InvalidXMLException, the caller moves on to the next known DTD.
				lastPartFound = parse_docdecl(parser,dtd);//check if supported dtd
				root.elements.add(lastPartFound);				
				cur_pos = rowStartOffset[parser.getLineNumber()-1]+parser.getColumnNumber();//consume token
				// The next span starts at the first "<!DOCTYPE" in the text rather than at the
				// parser's position.
				old_pos = this.raw.indexOf("<!DOCTYPE");//skip whitespace				
				
				try
				{
					parser.nextToken();
				}
				catch (EOFException e)
				{
					TextArea[] t = {new TextArea(0, rowStartOffset[parser.getLineNumber()-1]+parser.getColumnNumber())};
					comp.put(root, t);
					return root;
				}				
			}
			else
			{
				root.elements.addAll(ws);//no doctype specified, assume dtd matching given root definition
				// Only DTD_DAROXML_10 accepts a document without a doctype. For any other DTD the
				// missing declaration makes this attempt fail, so the next DTD is tried.
				if (!(dtd instanceof DTD_DAROXML_10)) //here we have to check for the used dtd. only in this one we can omit the doctype
					throw new InvalidXMLException("Missing DTD declaration");
				
			}
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				switch (parser.getEventType())
				{
					case XmlPullParser.START_TAG:
						cur_pos -= 2;
						if (lastPartFound != null)
						{
							if (lastPartFound instanceof XMLElement)
							{
								//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
								if (comp.get(lastPartFound) != null)
								{
									TextArea[] t = {comp.get(lastPartFound)[0], new TextArea(old_pos, cur_pos)};
									comp.put( lastPartFound , t);
								}
								else
								{
									TextArea[] t = {new TextArea(old_pos, cur_pos)};
									comp.put( lastPartFound , t);
								}
							}
							else
							{
								lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
								TextArea[] t = {new TextArea(old_pos, cur_pos)};
								comp.put( lastPartFound , t);
							}
						}
						old_pos = cur_pos;
						//found a new root element, load and add to list
						lastPartFound = parse_element(parser,root,dtd,eH,comp);
						root.elements.add(lastPartFound);
						break;
					case XmlPullParser.END_TAG:
						// A closing tag at top level means unbalanced input, since parse_element
						// consumes the end tag of every element it opens.
						throw new XmlPullParserException("Unexpected end tag");//should not happen									
					case XmlPullParser.COMMENT:
						cur_pos -= 2;
						if (lastPartFound != null)
						{
							if (lastPartFound instanceof XMLElement)
							{
								//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
								if (comp.get(lastPartFound) != null)
								{
									TextArea[] t = {comp.get(lastPartFound)[0], new TextArea(old_pos, cur_pos)};
									comp.put( lastPartFound , t);
								}
								else
								{
									TextArea[] t = {new TextArea(old_pos, cur_pos)};
									comp.put( lastPartFound , t);
								}
							}
							else
							{
								lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
								TextArea[] t = {new TextArea(old_pos, cur_pos)};
								comp.put( lastPartFound , t);
							}
						}
						old_pos = cur_pos;
						lastPartFound = new XMLPart(root,"");//create new character element
						root.elements.add(lastPartFound);
						break;
					case XmlPullParser.DOCDECL:
						cur_pos -= 2;
						if (lastPartFound != null)
						{
							if (lastPartFound instanceof XMLElement)
							{
								//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
								if (comp.get(lastPartFound) != null)
								{
									TextArea[] t = {comp.get(lastPartFound)[0], new TextArea(old_pos, cur_pos)};
									comp.put( lastPartFound , t);
								}
								else
								{
									TextArea[] t = {new TextArea(old_pos, cur_pos)};
									comp.put( lastPartFound , t);
								}
							}
							else
							{
								lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
								TextArea[] t = {new TextArea(old_pos, cur_pos)};
								comp.put( lastPartFound , t);
							}
						}
						old_pos = cur_pos;
						lastPartFound = new XMLPart(root,"");
						root.elements.add(lastPartFound);
						// A doctype after other content is kept as a part but reported.
						eH.reportError(lastPartFound, new XMLElement.Element.Error("Unexpected DOCDECL. Has to be placed right after xml declaration."));
						break;//should not happen here							
					default:
						cur_pos--;
						if (lastPartFound != null)
						{
							if (lastPartFound instanceof XMLElement)
							{
								//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
								if (comp.get(lastPartFound) != null)
								{
									TextArea[] t = {comp.get(lastPartFound)[0], new TextArea(old_pos, cur_pos)};
									comp.put( lastPartFound , t);
								}
								else
								{
									TextArea[] t = {new TextArea(old_pos, cur_pos)};
									comp.put( lastPartFound , t);
								}
							}
							else
							{
								lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
								TextArea[] t = {new TextArea(old_pos, cur_pos)};
								comp.put( lastPartFound , t);
							}
						}
						old_pos = cur_pos;
						lastPartFound = new XMLPart(root,"");
						root.elements.add(lastPartFound);						
						break;
				}
				cur_pos = rowStartOffset[parser.getLineNumber()-1]+parser.getColumnNumber();
				lastEventType = parser.getEventType();	
				parser.nextToken();
			}
			
			// If the document ends in ignorable whitespace, the last part is left without a span
			// and its raw stays as created.
			if (lastEventType != XmlPullParser.IGNORABLE_WHITESPACE)
			{
				if (lastPartFound != null)
				{
					if (lastPartFound instanceof XMLElement)
					{
						//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
						if (comp.get(lastPartFound) != null)
						{
							TextArea[] t = {comp.get(lastPartFound)[0], new TextArea(old_pos, cur_pos)};
							comp.put( lastPartFound , t);
						}
						else
						{
							TextArea[] t = {new TextArea(old_pos, cur_pos)};
							comp.put( lastPartFound , t);
						}
						old_pos = cur_pos;
					}
					else
					{
						lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
						TextArea[] t = {new TextArea(old_pos, cur_pos)};
						comp.put( lastPartFound , t);
						old_pos = cur_pos;
					}
				}
			}
			// The document's own span runs from offset 0 to old_pos.
			TextArea[] t = {new TextArea(0, old_pos)};
			comp.put( root , t);
			return root;
		}
		
		/**
		 * Parse xml doctype
		 * @throws XmlPullParserException
		 * @throws InvalidXMLException
		 */
		private XMLPart parse_docdecl(XmlPullParser parser, XML_DTD dtd) throws XmlPullParserException, InvalidXMLException 
		{
			if (parser.getEventType() != XmlPullParser.DOCDECL)
				throw new XmlPullParserException("Expected DOCDECL");
			// The declaration is rebuilt from the parser's doctype text, so the writer can print
			// it back.
			XMLPart root = new XMLPart(null,"<!DOCTYPE"+parser.getText()+">");
			
			dtd.parse_doctype(root);
			
			return root;
		}


		/**
		 * parsing xml element with pull parser
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		private XMLPart parse_element(XmlPullParser parser,XMLElement parent, XML_DTD dtd, XMLErrorHandler eH, Map<XMLPart, TextArea[]> comp) throws XmlPullParserException, IOException
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
				throw new XmlPullParserException("Expected start tag");
			
			//load element
			XMLElement root = null;
			try
			{
				Method m = dtd.getClass().getMethod("build_"+parser.getName(),XMLElement.class);
				// Tag names map to DTD methods named "build_" + name. getMethod finds public
				// methods, including inherited ones. An exception thrown inside the build method
				// aborts the whole parse. Any other failure, such as no such method or a result
				// that is not an XMLElement, treats the tag as unknown.
				root = (XMLElement)m.invoke(dtd, parent);//check type of element
			}
			catch (InvocationTargetException ite)
			{
				ite.printStackTrace();
				throw new XmlPullParserException("Somethings wrong with dtd. Received Exception from basic build function!");
			}
			catch (Exception e)
			{
				//element not supported in dtd, error
				XMLPart root_ = new XMLPart(parent,"");
				
				if (eH != null)eH.reportError(root_, new XMLElement.Element.Error("Unexpected element:'"+parser.getName()+"' (Ignoring it)"));
				
				int depth = 1;
				while (depth != 0)//consume unknown tags
				{
					switch (parser.next())
					{
					case XmlPullParser.END_TAG:
						depth--;
						break;
					case XmlPullParser.START_TAG:
						depth++;
						break;
					}
				}
				return root_;				
			}
			
			int i = 0;
			// Only attribute names listed in one of the element's allowed_attributes groups are
			// stored. Any other name is reported and dropped.
			while (i < parser.getAttributeCount()) //load all attributes
			{
				boolean attrFound = false;
				for (String attr_group_key : root.allowed_attributes.keySet())
				{
					for (XMLElement.Attribute a : root.allowed_attributes.get(attr_group_key))
					{
						if (a.name.equals(parser.getAttributeName(i)))
						{
							attrFound = true;
							break;
						}
					}
					if (attrFound)break;
				}
				if (attrFound)
				{
					root.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				else			
					eH.reportError(root,new XMLElement.Attribute.Error(parser.getAttributeName(i),"Unexpected attribute found!"));

				i++;
			}
			
			int cur_pos = rowStartOffset[parser.getLineNumber()-1]+parser.getColumnNumber();				
			int lastEventType = parser.getEventType();	
			XMLPart lastPartFound = root;
			parser.nextToken();
			while (parser.getEventType() != XmlPullParser.END_TAG)
			{
				switch (parser.getEventType())
				{
					case XmlPullParser.END_DOCUMENT:
						throw new XmlPullParserException("Unexpected end of document");//should not happen
					case XmlPullParser.START_TAG:
						// This closes the previous part. Its span ends at the position recorded
						// after the previous token, stepped back by two for a start tag, comment
						// or doctype and by one for any other token. An element part that already
						// has an entry keeps that span as [0] and gets this one as [1], and its
						// raw becomes both texts joined.
						cur_pos -= 2;
						if (lastPartFound instanceof XMLElement)
						{
							//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
							if (comp.get(lastPartFound) != null)
							{
								// Span [0] of a child element was recorded inside the child's own
								// parse_element when its first inner token arrived, so it starts
								// where the child started.
								TextArea[] recordedSpans = comp.get(lastPartFound);
								TextArea[] t = {recordedSpans[0], new TextArea(old_pos, cur_pos)};
								lastPartFound.raw = this.raw.substring(recordedSpans[0].start_offset, recordedSpans[0].end_offset) + this.raw.substring(old_pos, cur_pos);
								comp.put( lastPartFound , t);
							}
							else
							{
								TextArea[] t = {new TextArea(old_pos, cur_pos)};
								lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
								comp.put( lastPartFound , t);
							}
						}
						else
						{
							lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
							TextArea[] t = {new TextArea(old_pos, cur_pos)};
							comp.put( lastPartFound , t);
						}
						old_pos = cur_pos;
						lastPartFound = parse_element(parser,root,dtd,eH,comp);
						root.elements.add(lastPartFound);
						break;
					case XmlPullParser.COMMENT:
						cur_pos -= 2;
						if (lastPartFound instanceof XMLElement)
						{
							//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
							if (comp.get(lastPartFound) != null)
							{
								TextArea[] recordedSpans = comp.get(lastPartFound);
								TextArea[] t = {recordedSpans[0], new TextArea(old_pos, cur_pos)};
								lastPartFound.raw = this.raw.substring(recordedSpans[0].start_offset, recordedSpans[0].end_offset) + this.raw.substring(old_pos, cur_pos);
								comp.put( lastPartFound , t);
							}
							else
							{
								TextArea[] t = {new TextArea(old_pos, cur_pos)};
								lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
								comp.put( lastPartFound , t);
							}
						}
						else
						{
							lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
							TextArea[] t = {new TextArea(old_pos, cur_pos)};
							comp.put( lastPartFound , t);
						}
						old_pos = cur_pos;
						lastPartFound = new XMLPart(root,"");//create new character element
						root.elements.add(lastPartFound);
						break;
					case XmlPullParser.DOCDECL:
						cur_pos -= 2;
						if (lastPartFound instanceof XMLElement)
						{
							//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
							if (comp.get(lastPartFound) != null)
							{
								TextArea[] recordedSpans = comp.get(lastPartFound);
								TextArea[] t = {recordedSpans[0], new TextArea(old_pos, cur_pos)};
								lastPartFound.raw = this.raw.substring(recordedSpans[0].start_offset, recordedSpans[0].end_offset) + this.raw.substring(old_pos, cur_pos);
								comp.put( lastPartFound , t);
							}
							else
							{
								TextArea[] t = {new TextArea(old_pos, cur_pos)};
								lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
								comp.put( lastPartFound , t);
							}
						}
						else
						{
							lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
							TextArea[] t = {new TextArea(old_pos, cur_pos)};
							comp.put( lastPartFound , t);
						}
						old_pos = cur_pos;
						lastPartFound = new XMLPart(root,"");
						root.elements.add(lastPartFound);
						eH.reportError(lastPartFound, new XMLElement.Element.Error("Unexpected DOCDECL. Has to be placed right after xml declaration."));
						break;
					default:
						cur_pos--;
						if (lastPartFound instanceof XMLElement)
						{
							//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
							if (comp.get(lastPartFound) != null)
							{
								TextArea[] recordedSpans = comp.get(lastPartFound);
								TextArea[] t = {recordedSpans[0], new TextArea(old_pos, cur_pos)};
								lastPartFound.raw = this.raw.substring(recordedSpans[0].start_offset, recordedSpans[0].end_offset) + this.raw.substring(old_pos, cur_pos);
								comp.put( lastPartFound , t);
							}
							else
							{
								TextArea[] t = {new TextArea(old_pos, cur_pos)};
								lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
								comp.put( lastPartFound , t);
							}
						}
						else
						{
							lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
							TextArea[] t = {new TextArea(old_pos, cur_pos)};
							comp.put( lastPartFound , t);
						}
						old_pos = cur_pos;
						lastPartFound = new XMLPart(root,"");
						root.elements.add(lastPartFound);						
						break;
				}
				cur_pos = rowStartOffset[parser.getLineNumber()-1]+parser.getColumnNumber();
				lastEventType = parser.getEventType();	
				parser.nextToken();
			}
			
			//finish last element
			if (lastPartFound == root)//here is no inner content
				return root;
			// An element without inner tokens already returned above, with no entry of its own;
			// its caller records one span for it. Here the last inner part is closed two
			// characters before the position recorded after it, and old_pos is left where that
			// part started.
			if (lastPartFound instanceof XMLElement)
			{
				cur_pos -= 2;
				//element transfer from pull parser to this document structure, so also save information about offsets to info table (here the whole text block of the last element or nested elements is stored into info table)
				if (comp.get(lastPartFound) != null)
				{
					TextArea[] recordedSpans = comp.get(lastPartFound);
					TextArea[] t = {recordedSpans[0], new TextArea(old_pos, cur_pos)};
					lastPartFound.raw = this.raw.substring(recordedSpans[0].start_offset, recordedSpans[0].end_offset) + this.raw.substring(old_pos, cur_pos);
					comp.put( lastPartFound , t);
				}
				else
				{
					TextArea[] t = {new TextArea(old_pos, cur_pos)};
					lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
					comp.put( lastPartFound , t);
				}
			}
			else
			{
				cur_pos -= 2;
				lastPartFound.raw = this.raw.substring(old_pos, cur_pos);
				TextArea[] t = {new TextArea(old_pos, cur_pos)};
				comp.put( lastPartFound , t);
			}
			
			return root;
		}
		
		/**
		 * old_pos is shared by all recursive parse_element calls. A nested call moves it forward,
		 * and after the child returns the caller starts its next span from wherever the child left
		 * it.
		 */
		private int old_pos = 0;
		private int rowStartOffset[] = null;
		private String raw = null;
	}
	
	public static class TextArea
	{
		public int start_offset;
		public int end_offset;
		public TextArea(int s, int e)
		{
			this.start_offset = s;
			this.end_offset = e;
		}
	}
	
	/**
	 * converts a xml object to an xml file
	 *
	 */
	public static final class XMLWriter
	{
		public static void write (final PrintStream xout, DAROXMLDocument d)  throws InvalidXMLException 
		{
			// The declaration is always printed first. The document root has no tag of its own, so
			// only its parts are written.
			xout.print("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			for (XMLPart x : d.root.elements)
			{
				write(xout,x);
			}
			// The stream is flushed but not closed; the caller keeps ownership of out.
			xout.flush();		
		}
		
		private static void write (PrintStream xout, XMLPart x)  throws InvalidXMLException
		{

			if (x instanceof XMLElement)
			{
				//element
				write_element(xout,(XMLElement)x);
			}
			else //definitely a character element but be sure
			{
				if (x != null && x.raw != null)
					xout.print(x.raw);
			}
		}
		
		private static void write_element(PrintStream xout, XMLElement x) throws InvalidXMLException
		{
			if (x == null)
			{
				throw new InvalidXMLException();
			}
			else
			{
				xout.print("<"+x.name);
				for (String attr_group : x.allowed_attributes.keySet())
				{
					for (XMLElement.Attribute a : x.allowed_attributes.get(attr_group))
					{
						// An attribute is written only when it is set and differs from its
						// default, so a value equal to the default disappears on write. Attributes
						// follow the order of allowed_attributes, not the stored order, and names
						// outside allowed_attributes are never written.
						if (  x.attributes.get(a.name) != null  &&  ! x.attributes.get(a.name).equals(a.default_value )  )
							xout.print(" "+a.name+"="+"\""+x.attributes.get(a.name).replace("&","&amp;").replace("<","&lt;").replace("\"","&quot;")+"\"");
					}
				}
				
				// An element without parts is written self-closing.
				if (!x.elements.isEmpty())
				{
				   	xout.print(">");
			    	for (XMLPart e : x.elements)
			    	{
				    	write(xout,e);
			    	}
					xout.print("</"+x.name+">");
				}
				else
				{
					xout.print("/>");
				}
			}
			
		}
	}

	/**
	 * Order matters, because index 0 is used for new documents and for parse with null text.
	 */
	public static final XML_DTD known_dtds[] = {
													new DTD_DAROXML_10()//DARO xml 1.0
												};
	/*
	 * object graph of verified xml document as struct
	 */
	public XMLErrorHandler eH = null;
	public XMLElement root = null;
	
	/*
	* reference to data manager for external data resources
	*/
	public XMLElement manifest = null;
	public CacheManager cm = null; 
	public Map<String,UIElement> refs = null;
	public Resources mRes = null;
	public String raw = null;
	
	public DAROItem meta = null;
	public List<Environment> envs = null;
	public List<TrackerInfo> trackers = null;
	public Tour tour = null;
	/**
	 * Maps each part to its source spans. An element may hold two spans, opening and closing text;
	 * other parts hold one.
	 */
	public Map<XMLPart, TextArea[]> composition = new LinkedHashMap<XMLPart, TextArea[]>();
	
	public XML_DTD mDTD = null;
}
