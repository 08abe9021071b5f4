<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- positions in a step on a reverse axis count from the context node backwards -->
	<xsl:template match="/">
		<r>
			<xsl:for-each select="//e | //d">
				<n name="{name()}" sibling="{name(preceding-sibling::*[1])}" preceding="{name(preceding::*[1])}"
					ancestor="{name(ancestor::*[1])}" first="{name((preceding::*)[1])}"/>
			</xsl:for-each>
		</r>
	</xsl:template>
</xsl:stylesheet>
