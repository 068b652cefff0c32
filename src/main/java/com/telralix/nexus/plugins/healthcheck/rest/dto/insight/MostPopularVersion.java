/*
 * Pairs a GA value with its most popular version string and a capped flag. The fields are public
 * and also have getters and setters, so reads and writes through either path see the same values.
 * The three-argument constructor sets all of them at once.
 */
package com.telralix.nexus.plugins.healthcheck.rest.dto.insight;

public class MostPopularVersion
{
    public GA ga;

    public String mostPopularVersion;

    public Boolean capped;

    public MostPopularVersion()
    {
    }

    public MostPopularVersion( GA ga, String mostPopularVersion, Boolean capped )
    {
        this.ga = ga;
        this.mostPopularVersion = mostPopularVersion;
        this.capped = capped;
    }

    public GA getGa()
    {
        return ga;
    }

    public void setGa( GA ga )
    {
        this.ga = ga;
    }

    public String getMostPopularVersion()
    {
        return mostPopularVersion;
    }

    public void setMostPopularVersion( String mostPopularVersion )
    {
        this.mostPopularVersion = mostPopularVersion;
    }

    public Boolean getCapped()
    {
        return capped;
    }

    public void setCapped( Boolean capped )
    {
        this.capped = capped;
    }

}
