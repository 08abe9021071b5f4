<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/">
		<r>
			<xsl:for-each select="//d">
				<xsl:for-each select="ancestor-or-self::*">
					<anc name="{name()}" pos="{position()}"/>
				</xsl:for-each>
				<n second="{name(ancestor-or-self::*[2])}" last="{name(preceding::*[last()])}"
					count="{count(preceding::*[position() &lt; 3])}" prev="{name(preceding::*[2])}"/>
			</xsl:for-each>
		</r>
	</xsl:template>
</xsl:stylesheet>
