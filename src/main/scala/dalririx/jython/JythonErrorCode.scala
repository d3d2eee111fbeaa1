/*
 * Defines a fixed set of error codes for problems in interpreted Python code and maps text names
 * back to those codes. The codes live in one Scala Enumeration, so each has an integer id and a
 * name taken from its field. fromString is the only lookup from text: it ignores letter case and
 * never fails on an unknown name. When a code is added here, a matching case must also be added to
 * fromString, or that name will quietly come back as UnknownError.
 */
package dalririx.jython

/**
 * Enumeration gives each value's toString as its field name, such as "ZeroDivision". values lists
 * the codes in declaration order.
 */
object JythonErrorCode extends Enumeration {
  /**
   * In a multi-name val like this, Scala evaluates Value once per name, so every name gets its own
   * id. Ids count up from 0 in the order written: UnknownError is 0, QuitInterpreter is 1, and so
   * on. Putting a new code in the middle shifts the ids of every code after it.
   */
  val
  UnknownError, QuitInterpreter,
  AttributeNotFound,
  DeprecatedFunction,
  ImportNoModule,
  ImportNoName,
  IndexKeyUndefined,
  IndexOutOfRange,
  IndentationLevel,
  JavaError,
  JavaOutOfMemory,
  MaxRecursionDepth,
  NameUndefined, NameUndefinedMath, NameUndefinedSys,
  OverflowError,
  SyntaxError,
  SyntaxMismatchedInput,
  SyntaxNoViableAlternative,
  SyntaxInvalidCharacter,
  SyntaxReturnOutsideFunction,
  SyntaxRepeatedArguments,
  SyntaxDuplicateArgument,
  SyntaxColonRequired,
  SyntaxDblEqualRequired,
  SyntaxBackslashRequired,
  SyntaxElseWithCondition,
  SyntaxOperatorRequired,
  SyntaxDefArgsRequired,
  SyntaxIndentRequired,
  SyntaxDedentRequired,
  SyntaxWrongLangSyntax,
  SyntaxForgottenParens,
  SyntaxForgottenParenthesis,
  SyntaxStringOverLine,
  SyntaxUnterminatedString,
  SyntaxSpaceInName,
  SyntaxCallRequired,
  SyntaxArgumentDef,
  SyntaxArgDefValue,
  SyntaxArgDefBuiltin,
  SyntaxWrongParenthesis,
  SyntaxAssignmentInCondition,
  SyntaxForRequiresVariable,
  SyntaxInvalidDefName,
  SyntaxLonelyNumber,
  SyntaxComaRequired,
  TypeError,
  TypeArguments,
  TypeArgumentKey,
  TypeArgumentNoKey,
  TypeConversion,
  TypeReadonly,
  TypeRequired,
  TypeIndicesMustBeInt, TypeNotCallable, TypeUnsupportedOperand,
  TypeCantMultiplyNonInt,
  TypeColorRange,
  UnboundVariable,
  ValueError,
  ValueNotInList,
  ZeroDivision,
  CustomGPanelNotInitialized, CustomTurtleOutOfWindow = Value

  /**
   * Lowercases the input and matches it against the lowercased field names. This differs from
   * Enumeration.withName, which is case sensitive and throws on an unknown name. For example,
   * "SyntaxColonRequired" and "SYNTAXCOLONREQUIRED" both become "syntaxcolonrequired" and give
   * SyntaxColonRequired. A null argument throws a NullPointerException from toLowerCase.
   */
  def fromString(s: String): Value = s.toLowerCase() match {
    // An exact-text match is needed here, so names with extra spaces or other characters, such as
    // " ZeroDivision", reach the fallback case below.
    case "unknownerror" => UnknownError
    case "quitinterpreter" => QuitInterpreter
    case "attributenotfound" => AttributeNotFound
    case "deprecatedfunction" => DeprecatedFunction
    case "importnomodule" => ImportNoModule
    case "importnoname" => ImportNoName
    case "indexkeyundefined" => IndexKeyUndefined
    case "indexoutofrange" => IndexOutOfRange
    case "indentationlevel" => IndentationLevel
    case "javaerror" => JavaError
    case "javaoutofmemory" => JavaOutOfMemory
    case "maxrecursiondepth" => MaxRecursionDepth
    case "nameundefined" => NameUndefined
    case "nameundefinedmath" => NameUndefinedMath
    case "nameundefinedsys" => NameUndefinedSys
    case "overflowerror" => OverflowError
    case "syntaxerror" => SyntaxError
    case "syntaxmismatchedinput" => SyntaxMismatchedInput
    case "syntaxnoviablealternative" => SyntaxNoViableAlternative
    case "syntaxinvalidcharacter" => SyntaxInvalidCharacter
    case "syntaxreturnoutsidefunction" => SyntaxReturnOutsideFunction
    case "syntaxrepeatedarguments" => SyntaxRepeatedArguments
    case "syntaxduplicateargument" => SyntaxDuplicateArgument
    case "syntaxcolonrequired" => SyntaxColonRequired
    case "syntaxdblequalrequired" => SyntaxDblEqualRequired
    case "syntaxbackslashrequired" => SyntaxBackslashRequired
    case "syntaxelsewithcondition" => SyntaxElseWithCondition
    case "syntaxoperatorrequired" => SyntaxOperatorRequired
    case "syntaxdefargsrequired" => SyntaxDefArgsRequired
    case "syntaxindentrequired" => SyntaxIndentRequired
    case "syntaxdedentrequired" => SyntaxDedentRequired
    case "syntaxwronglangsyntax" => SyntaxWrongLangSyntax
    case "syntaxforgottenparens" => SyntaxForgottenParens
    case "syntaxforgottenparenthesis" => SyntaxForgottenParenthesis
    case "syntaxstringoverline" => SyntaxStringOverLine
    case "syntaxunterminatedstring" => SyntaxUnterminatedString
    case "syntaxspaceinname" => SyntaxSpaceInName
    case "syntaxcallrequired" => SyntaxCallRequired
    case "syntaxargumentdef" => SyntaxArgumentDef
    case "syntaxargdefvalue" => SyntaxArgDefValue
    case "syntaxargdefbuiltin" => SyntaxArgDefBuiltin
    case "syntaxwrongparenthesis" => SyntaxWrongParenthesis
    case "syntaxassignmentincondition" => SyntaxAssignmentInCondition
    case "syntaxforrequiresvariable" => SyntaxForRequiresVariable
    case "syntaxinvaliddefname" => SyntaxInvalidDefName
    case "syntaxlonelynumber" => SyntaxLonelyNumber
    case "syntaxcomarequired" => SyntaxComaRequired
    case "typeerror" => TypeError
    case "typearguments" => TypeArguments
    case "typeargumentkey" => TypeArgumentKey
    case "typeargumentnokey" => TypeArgumentNoKey
    case "typeconversion" => TypeConversion
    case "typereadonly" => TypeReadonly
    case "typerequired" => TypeRequired
    case "typeindicesmustbeint" => TypeIndicesMustBeInt
    case "typenotcallable" => TypeNotCallable
    case "typeunsupportedoperand" => TypeUnsupportedOperand
    case "typecantmultiplynonint" => TypeCantMultiplyNonInt
    case "typecolorrange" => TypeColorRange
    case "unboundvariable" => UnboundVariable
    case "valueerror" => ValueError
    case "valuenotinlist" => ValueNotInList
    case "zerodivision" => ZeroDivision
    case "customgpanelnotinitialized" => CustomGPanelNotInitialized
    case "customturtleoutofwindow" => CustomTurtleOutOfWindow
    // Any text with no case above, including the empty string, maps to UnknownError rather than
    // throwing. Callers therefore cannot tell a real UnknownError from an unrecognised name.
    case _ => UnknownError
  }

}
