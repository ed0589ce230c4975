/**
 * Grammar of FDF files, the UI description files holding frame templates.
 * A file is a list of statements: included files, string lists and frames.
 * A frame has a type and a name, may inherit a template (with its children
 * when WITHCHILDREN is given), and holds elements: fields, flags, points and
 * nested frames. Texture, String and Layer blocks are components, with or
 * without a name.
 */
grammar FDF;

program
	: statement* EOF
	;

statement
	: INCLUDEFILE STRING_LITERAL ','?											# includeStatement
	| STRINGLIST '{' (ID STRING_LITERAL ','?)* '}'								# stringListStatement
	| frame																		# frameStatement
	;

frame
	: FRAME frameType=STRING_LITERAL name=STRING_LITERAL '{' frameElement* '}'	# frameDefinition
	| FRAME frameType=STRING_LITERAL name=STRING_LITERAL INHERITS templateName=STRING_LITERAL '{' frameElement* '}'	# frameSubTypeDefinition
	| FRAME frameType=STRING_LITERAL name=STRING_LITERAL INHERITS WITHCHILDREN templateName=STRING_LITERAL '{' frameElement* '}'	# frameSubTypeDefinitionWithChildren
	| frame_type_qualifier name=STRING_LITERAL '{' frameElement* '}'			# compDefinition
	| frame_type_qualifier name=STRING_LITERAL INHERITS templateName=STRING_LITERAL '{' frameElement* '}'	# compSubTypeDefinition
	| frame_type_qualifier name=STRING_LITERAL INHERITS WITHCHILDREN templateName=STRING_LITERAL '{' frameElement* '}'	# compSubTypeDefinitionWithChildren
	| frame_type_qualifier '{' frameElement* '}'								# anonymousCompDefinition
	| frame_type_qualifier INHERITS templateName=STRING_LITERAL '{' frameElement* '}'	# anonymousCompSubTypeDefinition
	| frame_type_qualifier INHERITS WITHCHILDREN templateName=STRING_LITERAL '{' frameElement* '}'	# anonymousCompSubTypeDefinitionWithChildren
	;

frameElement
	: frame ','?																# frameFrameElement
	| ID FLOAT ','?																# floatElement
	| ID STRING_LITERAL ','?													# stringElement
	| ID first=STRING_LITERAL ','? second=STRING_LITERAL ','?					# stringPairElement
	| ID FLOAT FLOAT ','?														# vector2Element
	| ID ','?																	# flagElement
	| ID color ','?																# vector4Element
	| ID FLOAT ',' FLOAT ',' FLOAT ',' FLOAT ','?								# vector4CommaElement
	| SETPOINT myPoint=frame_point ',' other=STRING_LITERAL ',' otherPoint=frame_point ',' x=FLOAT ',' y=FLOAT ','?	# setPointElement
	| ANCHOR frame_point ',' x=FLOAT ',' y=FLOAT ','?							# anchorElement
	| ID font=STRING_LITERAL ',' FLOAT ',' extra=STRING_LITERAL ','?			# fontElement
	| ID FLOAT FLOAT FLOAT ','?													# vector3Element
	| ID text_justify ','?														# textJustifyElement
	| ID font=STRING_LITERAL ',' FLOAT ','?										# simpleFontElement
	| MENUITEM text=STRING_LITERAL ',' FLOAT ','?								# menuItemElement
	;

text_justify
	: JUSTIFYTOP
	| JUSTIFYMIDDLE
	| JUSTIFYBOTTOM
	| JUSTIFYLEFT
	| JUSTIFYCENTER
	| JUSTIFYRIGHT
	;

frame_point
	: TOPLEFT
	| TOP
	| TOPRIGHT
	| LEFT
	| CENTER
	| RIGHT
	| BOTTOMLEFT
	| BOTTOM
	| BOTTOMRIGHT
	;

color
	: FLOAT FLOAT FLOAT FLOAT
	;

frame_type_qualifier
	: TEXTURE
	| STRING
	| LAYER
	;

INCLUDEFILE : 'IncludeFile' ;
STRINGLIST : 'StringList' ;
FRAME : 'Frame' ;
TEXTURE : 'Texture' ;
STRING : 'String' ;
LAYER : 'Layer' ;
INHERITS : 'INHERITS' ;
WITHCHILDREN : 'WITHCHILDREN' ;
SETPOINT : 'SetPoint' ;
ANCHOR : 'Anchor' ;
MENUITEM : 'MenuItem' ;

JUSTIFYTOP : 'JUSTIFYTOP' ;
JUSTIFYMIDDLE : 'JUSTIFYMIDDLE' ;
JUSTIFYBOTTOM : 'JUSTIFYBOTTOM' ;
JUSTIFYLEFT : 'JUSTIFYLEFT' ;
JUSTIFYCENTER : 'JUSTIFYCENTER' ;
JUSTIFYRIGHT : 'JUSTIFYRIGHT' ;

TOPLEFT : 'TOPLEFT' ;
TOP : 'TOP' ;
TOPRIGHT : 'TOPRIGHT' ;
LEFT : 'LEFT' ;
CENTER : 'CENTER' ;
RIGHT : 'RIGHT' ;
BOTTOMLEFT : 'BOTTOMLEFT' ;
BOTTOM : 'BOTTOM' ;
BOTTOMRIGHT : 'BOTTOMRIGHT' ;

// Numbers need their integer part: the parser builder puts a 0 before ".5".
FLOAT : '-'? [0-9]+ ('.' [0-9]*)? ;
ID : [A-Za-z_] [A-Za-z0-9_]* ;
// Strings have no escapes and run to the next quote.
STRING_LITERAL : '"' ~'"'* '"' ;

LINE_COMMENT : '//' ~[\r\n]* -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
WS : [ \t\r\n\f]+ -> skip ;
