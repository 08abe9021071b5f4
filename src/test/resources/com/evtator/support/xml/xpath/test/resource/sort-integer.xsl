<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:variable name="data"><v>10</v><v>9</v><v>100</v><v>-1</v></xsl:variable>
	<xsl:template match="/">
		<r>
			<xsl:for-each select="$data/v">
				<xsl:sort select="." data-type="number" order="descending"/>
				<xsl:copy-of select="."/>
			</xsl:for-each>
		</r>
	</xsl:template>
</xsl:stylesheet>
