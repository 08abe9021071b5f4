<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<result count="{count(list/item)}">
			<xsl:for-each select="list/item">
				<entry key="{@name}"><xsl:value-of select="concat(@name, '=', .)"/></entry>
			</xsl:for-each>
		</result>
	</xsl:template>
</xsl:stylesheet>
