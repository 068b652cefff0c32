/*
 * Repository Health Check in the Nexus UI: a Health Check column in the Repositories view and the Insight columns of
 * the search results. The plug-in's files are served under healthcheck/{healthCheckPluginBuildNumber}/, which the
 * page head sets.
 */
Sonatype.repoServer.HealthCheck = {
  statuses : {},

  eulaAccepted : false,

  path : function(file) {
    return Sonatype.config.resourcePath + '/healthcheck/' + healthCheckPluginBuildNumber + '/' + file;
  },

  img : function(file, title) {
    return '<img class="healthcheck-img" src="' + this.path('images/' + file) + '" title="' + title + '" alt=""/>';
  },

  canEdit : function() {
    var sp = Sonatype.lib.Permissions;
    return sp.checkPermission('nexus:healthcheck', sp.EDIT);
  },

  // Reads the status of the repositories that support the health check, then calls back.
  loadStatus : function(callback, scope) {
    var sp = Sonatype.lib.Permissions;
    if (!sp.checkPermission('nexus:healthcheck', sp.READ)) {
      return;
    }
    Ext.Ajax.request({
      method : 'GET',
      url : Sonatype.config.servicePath + '/healthCheckStatus',
      scope : this,
      success : function(response) {
        var result = Ext.decode(response.responseText), repos = result.repositories || [], i;
        this.statuses = {};
        this.eulaAccepted = result.eulaAccepted;
        for (i = 0; i < repos.length; i = i + 1) {
          this.statuses[repos[i].id] = repos[i];
        }
        callback.call(scope);
      }
    });
  },

  renderStatus : function(value, metadata, record) {
    var hc = Sonatype.repoServer.HealthCheck, status = hc.statuses[record.get('id')];
    if (!status) {
      return hc.img('buttons/unavailable.png', 'Health check is not available for this repository');
    }
    if (status.status === 'disabled') {
      if (!hc.canEdit()) {
        return hc.img('buttons/analyze_disabled.png', 'You may not enable the health check') + ' Analyze';
      }
      return '<a class="healthcheck-action healthcheck-analyze">'
          + hc.img('buttons/analyze.png', 'Analyze this repository') + ' Analyze</a>';
    }
    if (status.status === 'analyzing') {
      return hc.img('buttons/analyzing.png', 'The repository is being analyzed') + ' Analyzing...';
    }
    return '<a class="healthcheck-action healthcheck-report">' + hc.img('icons/security-alert.png', 'Security issues')
        + ' ' + status.securityIssueCount + ' ' + hc.img('icons/license-alert.png', 'License issues') + ' '
        + status.licenseIssueCount + '</a>';
  },

  setStatus : function(repoId, status, eulaAccepted, refresh, scope) {
    Ext.Ajax.request({
      method : 'PUT',
      url : Sonatype.config.servicePath + '/healthCheckStatus' + (eulaAccepted ? '?eulaAccepted=true' : ''),
      jsonData : {
        id : repoId,
        status : status
      },
      scope : this,
      success : function() {
        this.loadStatus(refresh, scope);
      },
      failure : function(response) {
        Sonatype.utils.connectionError(response, 'Unable to change the health check of ' + repoId + '.');
      }
    });
  },

  // Shows the terms when they were not accepted yet; Accept enables the health check with them.
  analyze : function(repoId, refresh, scope) {
    var w;
    if (this.eulaAccepted) {
      this.setStatus(repoId, 'enabled', false, refresh, scope);
      return;
    }
    w = new Ext.Window({
      title : 'Repository Health Check: Terms of Use',
      width : 640,
      height : 480,
      modal : true,
      layout : 'fit',
      html : '<iframe id="healthcheck-tos" src="' + this.path('tos.html')
          + '" width="100%" height="100%" frameborder="0"></iframe>',
      buttons : [{
        text : 'Accept',
        id : 'healthcheck-tos-accept',
        scope : this,
        handler : function() {
          w.close();
          this.setStatus(repoId, 'enabled', true, refresh, scope);
        }
      }, {
        text : 'Decline',
        handler : function() {
          w.close();
        }
      }]
    });
    w.show();
  },

  showReport : function(status, refresh, scope) {
    var w = new Ext.Window({
      title : 'Repository Health Check: ' + status.id,
      width : status.iframeWidth + 14,
      height : status.iframeHeight + 68,
      layout : 'fit',
      html : '<iframe id="healthcheck-summary" src="' + status.healthCheckSummaryUrl
          + '" width="100%" height="100%" frameborder="0"></iframe>',
      buttons : [{
        text : 'Disable',
        id : 'healthcheck-disable',
        hidden : !this.canEdit(),
        scope : this,
        handler : function() {
          w.close();
          this.setStatus(status.id, 'disabled', false, refresh, scope);
        }
      }, {
        text : 'Close',
        handler : function() {
          w.close();
        }
      }]
    });
    w.show();
  },

  // Insight's answers for the search results, by "groupId:artifactId:version" and by "groupId:artifactId".
  gavs : {},

  gas : {},

  query : function(resource, payload, key, answers, callback, scope) {
    Ext.Ajax.request({
      method : 'PUT',
      url : Sonatype.config.servicePath + '/' + resource,
      jsonData : payload,
      suppressStatus : [412, 500],
      scope : this,
      success : function(response) {
        var result = Ext.decode(response.responseText)[key] || [], i, r;
        for (i = 0; i < result.length; i = i + 1) {
          r = result[i];
          answers[r.groupId + ':' + r.artifactId + (r.version ? ':' + r.version : '')] = r;
        }
        callback.call(scope);
      }
    });
  },

  loadSearchDetails : function(store, grid) {
    var gavs = [], gas = [], seen = {}, refresh = function() {
      grid.getView().refresh();
    };
    store.each(function(record) {
      var g = record.get('groupId'), a = record.get('artifactId');
      gavs.push({
        groupId : g,
        artifactId : a,
        version : record.get('version')
      });
      if (!seen[g + ':' + a]) {
        seen[g + ':' + a] = true;
        gas.push({
          groupId : g,
          artifactId : a
        });
      }
    });
    if (gavs.length > 0) {
      this.query('gavDetails', {
        gavs : gavs
      }, 'gavs', this.gavs, refresh);
      this.query('gaDetails', {
        gas : gas
      }, 'gas', this.gas, refresh);
    }
  },

  // Renders one value of Insight's answer for the record's GAV (or GA), or "na" when Insight gave none.
  searchColumn : function(header, help, answers, key, format) {
    var hc = this;
    return {
      header : header + ' ' + hc.img('information.png', help),
      width : 110,
      sortable : false,
      renderer : function(value, metadata, record) {
        var id = record.get('groupId') + ':' + record.get('artifactId'), answer;
        answer = answers === hc.gas ? hc.gas[id] : hc.gavs[id + ':' + record.get('version')];
        if (!answer || answer[key] === undefined || answer[key] === null) {
          return hc.img('na.png', 'Not available');
        }
        return format(answer[key], answer);
      }
    };
  },

  formatAge : function(age) {
    var days = Math.floor(age / 86400000);
    if (days >= 365) {
      return (days / 365).toFixed(1) + ' years';
    }
    return days >= 30 ? Math.floor(days / 30) + ' months' : days + ' days';
  },

  formatPopularity : function(popularity, answer) {
    var hc = Sonatype.repoServer.HealthCheck;
    return '<span class="healthcheck-bar"><img src="' + hc.path('images/bar_start.gif') + '" alt=""/><img src="'
        + hc.path('images/blue_body.gif') + '" width="' + Math.round(popularity / 2) + '" alt=""/><img src="'
        + hc.path('images/blue_border.gif') + '" alt=""/></span> ' + popularity + '%' + (answer.capped ? '+' : '');
  },

  formatAlerts : function(alerts, answer) {
    var hc = Sonatype.repoServer.HealthCheck;
    return (alerts > 0 ? hc.img('icons/security-alert.png', 'Security alerts') + ' ' : '') + alerts
        + (answer.cappedAlerts ? '+' : '');
  },

  formatThreat : function(threat) {
    return ['', 'Liberal', 'Weak copyleft', 'Other', 'Copyleft'][threat] || threat;
  }
};

Sonatype.Events.addListener('repositoryGridInit', function(panel, columns) {
  var hc = Sonatype.repoServer.HealthCheck, sp = Sonatype.lib.Permissions;
  if (sp.checkPermission('nexus:healthcheck', sp.READ)) {
    columns.splice(columns.length - 1, 0, {
      name : 'healthCheck',
      header : 'Health Check',
      width : 130,
      sortable : false,
      renderer : hc.renderStatus
    });
  }
});

Sonatype.Events.addListener('repositoryPanelInit', function(panel) {
  var hc = Sonatype.repoServer.HealthCheck, refresh = function() {
    panel.gridPanel.getView().refresh();
  };
  panel.dataStore.on('load', function() {
    hc.loadStatus(refresh);
  });
  panel.gridPanel.on('cellclick', function(grid, rowIndex, colIndex, e) {
    var id = grid.getStore().getAt(rowIndex).get('id');
    if (e.getTarget('a.healthcheck-analyze')) {
      hc.analyze(id, refresh);
    }
    else if (e.getTarget('a.healthcheck-report')) {
      hc.showReport(hc.statuses[id], refresh);
    }
  });
});

Sonatype.Events.addListener('searchResultGridInit', function(grid) {
  var hc = Sonatype.repoServer.HealthCheck;
  grid.columns.push(hc.searchColumn('Age', 'Time since this version was released', hc.gavs, 'age', hc.formatAge),
      hc.searchColumn('Popularity', 'Share of the downloads of this artifact that are of this version', hc.gavs,
          'popularity', hc.formatPopularity),
      hc.searchColumn('Security Alerts', 'Known security issues of this version', hc.gavs, 'securityAlerts',
          hc.formatAlerts),
      hc.searchColumn('License Threat', 'How strongly the licenses of this version bind its users', hc.gavs,
          'licenseThreat', hc.formatThreat),
      hc.searchColumn('Most Popular', 'The most downloaded version of this artifact', hc.gas, 'mostPopularVersion',
          function(version) {
            return version;
          }));
  grid.store.on('load', function(store) {
    hc.loadSearchDetails(store, grid);
  });
});
