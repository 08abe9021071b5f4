<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">
	<xsl:template match="/">
		<out>
			<!-- attribute values compare as strings -->
			<string><xsl:value-of select="index-of(root/item/@v, '3')"/></string>
			<!-- numbers of different types compare by value -->
			<number><xsl:value-of select="index-of((1, 2.0, 3, 2), 2)"/></number>
			<cast><xsl:value-of select="index-of(for $v in root/item/@v return xs:integer($v), 3)"/></cast>
		</out>
	</xsl:template>
</xsl:stylesheet>
